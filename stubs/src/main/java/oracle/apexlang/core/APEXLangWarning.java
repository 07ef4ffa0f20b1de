// Stand-in for the APEXlang compiler's warning (oracle.apexlang): where in which file the
// compiler found something it accepted but reports.
package oracle.apexlang.core;

public class APEXLangWarning {

    private final int line;
    private final String message;
    private final String fileName;

    public APEXLangWarning(int line, String message, String fileName) {
        this.line = line;
        this.message = message;
        this.fileName = fileName;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public String getFileName() {
        return fileName;
    }
}
