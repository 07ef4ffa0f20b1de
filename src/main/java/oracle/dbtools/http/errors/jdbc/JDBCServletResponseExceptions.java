package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;

import oracle.dbtools.http.errors.HttpResponseException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;

/**
 * Turns a database failure into the HTTP error that answers it.
 */
public final class JDBCServletResponseExceptions {
    private JDBCServletResponseExceptions() {
    }

    /**
     * @param e the failure
     * @return 503 when the database cannot be reached (SQL state class 08), else 500; for the
     *         caller to throw
     */
    public static HttpResponseException handle(SQLException e) {
        if (e instanceof SQLTransientConnectionException || (e.getSQLState() != null && e.getSQLState().startsWith("08"))) {
            return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
        }

        return new InternalServerException(e);
    }
}
