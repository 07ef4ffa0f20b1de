package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Runs statements through JDBC.
 */
@Provides
public class JDBCStatements {
    /**
     * @param conn the connection
     * @param stmt the query, with named binds
     * @param keys the key columns whose values an insert made are read back, if any
     * @return the query prepared on the connection, for the caller to close
     * @throws SQLException if it cannot be prepared
     */
    public BindableQuery query(Connection conn, Statement stmt, String... keys) throws SQLException {
        return new BindableQuery(conn, stmt.text(), false, keys);
    }

    /**
     * @param conn the connection
     * @param stmt the PL/SQL block, with named binds
     * @return the call prepared on the connection, for the caller to close
     * @throws SQLException if it cannot be prepared
     */
    public BindableQuery call(Connection conn, Statement stmt) throws SQLException {
        return new BindableQuery(conn, stmt.text(), true);
    }
}
