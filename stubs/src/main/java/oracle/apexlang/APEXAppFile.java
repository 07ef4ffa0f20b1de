// Stand-in for the APEXlang compiler's source file (oracle.apexlang): the text of one .apex file.
package oracle.apexlang;

public class APEXAppFile {

    private final String source;

    public APEXAppFile(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
