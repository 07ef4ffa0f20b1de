// Stands in for oracle.jdbc.OracleConnection, the database driver's connection type: only what
// the code calls. The database stand-in's connections (standin.db) implement it.
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

    /**
     * A collection of the named database type holding the elements (an array of values).
     */
    Array createOracleArray(String typeName, Object elements) throws SQLException;
}
