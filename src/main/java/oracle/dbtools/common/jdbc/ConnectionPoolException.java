package oracle.dbtools.common.jdbc;

/**
 * A database pool cannot give a connection.
 */
public class ConnectionPoolException extends RuntimeException {
    public ConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
