// Stands in for oracle.jdbc.OraclePreparedStatement, the database driver's prepared statement
// type: the code casts to it and calls the standard members, and those of a DML statement's
// returning clause. The database stand-in's prepared statements (standin.db) implement it; they
// have no returning clause.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

    /** Registers the parameter of a returning clause's "into ?", with the type of its values. */
    void registerReturnParameter(int index, int type) throws SQLException;

    /** The rows that the returning clause gave, after the statement ran. */
    ResultSet getReturnResultSet() throws SQLException;
}
