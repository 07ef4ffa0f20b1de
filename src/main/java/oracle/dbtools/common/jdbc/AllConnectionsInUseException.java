package oracle.dbtools.common.jdbc;

/**
 * Every connection of a database pool is in use.
 */
public class AllConnectionsInUseException extends ConnectionPoolException {
    public AllConnectionsInUseException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
