package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reaches the driver's own types behind pooled or wrapped connections.
 */
public final class JDBCTypes {
    private JDBCTypes() {
    }

    /**
     * @return the connection, or the one it wraps, as the type
     *
     * @throws SQLException if it is not of the type and wraps none that is
     */
    public static <T> T downcast(Connection conn, Class<T> type) throws SQLException {
        return type.isInstance(conn) ? type.cast(conn) : conn.unwrap(type);
    }
}
