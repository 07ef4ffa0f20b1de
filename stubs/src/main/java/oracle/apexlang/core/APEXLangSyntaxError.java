// Stand-in for the APEXlang compiler's error (oracle.apexlang): where in which file, what kind,
// the offending text and what was expected there.
package oracle.apexlang.core;

import java.util.List;

public class APEXLangSyntaxError {

    /** What kind of error it is. */
    public enum ErrorType {
        /** a line that is not a property */
        SYNTAX,
        /** a property that the application has not */
        INVALID_PROPERTY,
        /** a property's value that is not valid */
        INVALID_VALUE,
        /** a property that the application needs and is not given */
        MISSING_PROPERTY,
        /** the database refused the compiled application */
        EXECUTION
    }

    private final int line;
    private final int column;
    private final String message;
    private final int length;
    private final String offendingText;
    private final int startIndex;
    private final int stopIndex;
    private final String fileName;
    private final ErrorType errorType;
    private final List<?> expected;

    /**
     * @param line the line, from 1 (0 for none)
     * @param column the column, from 1 (0 for none)
     * @param message what is wrong
     * @param length the length of the offending text
     * @param offendingText the offending text
     * @param startIndex the offset of its first character in the file
     * @param stopIndex the offset of its last character in the file
     * @param fileName the file
     * @param errorType the kind of error
     * @param expected what would have been valid there
     */
    public APEXLangSyntaxError(int line, int column, String message, int length, String offendingText, int startIndex,
            int stopIndex, String fileName, ErrorType errorType, List<?> expected) {
        this.line = line;
        this.column = column;
        this.message = message;
        this.length = length;
        this.offendingText = offendingText;
        this.startIndex = startIndex;
        this.stopIndex = stopIndex;
        this.fileName = fileName;
        this.errorType = errorType;
        this.expected = expected;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public String getMessage() {
        return message;
    }

    public int getLength() {
        return length;
    }

    public String getOffendingText() {
        return offendingText;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public String getFileName() {
        return fileName;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public List<?> getExpected() {
        return expected;
    }
}
