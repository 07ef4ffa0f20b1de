package oracle.spatial.rdf.server.parser.rdfddl;

/**
 * A double-quoted token as written in the DDL, e.g. "EMPNO". toString() gives it with its quotes,
 * as an R2RML string literal; getUnquoted() gives the text between them.
 */
public class QuotedString {
    private final String image;

    public QuotedString(String image) {
        this.image = image;
    }

    public String getUnquoted() {
        if (image.length() >= 2 && image.startsWith("\"") && image.endsWith("\""))
            return image.substring(1, image.length() - 1);
        return image;
    }

    public String toString() {
        return image;
    }
}
