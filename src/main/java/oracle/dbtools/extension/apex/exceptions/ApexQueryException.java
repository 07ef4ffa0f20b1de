package oracle.dbtools.extension.apex.exceptions;

/**
 * The database refused a call to its APEX packages.
 */
public class ApexQueryException extends Exception {
    public ApexQueryException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
