package oracle.dbtools.common.stmt;

/**
 * The text of an SQL statement, whose values may be named binds ({@code :name}).
 */
public final class Statement {
    Statement(String text) {
        this.text = text;
    }

    /**
     * @return the statement's text
     */
    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
}
