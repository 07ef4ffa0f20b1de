package oracle.dbtools.extension.apex.exceptions;

/**
 * APEX is not installed in the database, or not visible to the connection's user.
 */
public class AppNotInstalledException extends Exception {
    public AppNotInstalledException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
