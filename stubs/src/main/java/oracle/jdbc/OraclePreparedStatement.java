// Stands in for oracle.jdbc.OraclePreparedStatement, the database driver's prepared statement
// type: the code casts to it and calls only the standard members. The database stand-in's
// prepared statements (standin.db) implement it.
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement {
}
