// Stands in for oracle.jdbc.OracleCallableStatement, the database driver's callable statement
// type: only what the code calls. The database stand-in's callable statements (standin.db)
// implement it.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {

    /**
     * The rows of an OUT parameter registered as {@link OracleTypes#CURSOR}; null when the
     * database left it null.
     */
    ResultSet getCursor(int parameterIndex) throws SQLException;
}
