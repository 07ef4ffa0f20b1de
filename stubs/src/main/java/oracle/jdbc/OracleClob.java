// Stands in for oracle.jdbc.OracleClob, the database driver's character large object type: the
// code calls only the standard members. oracle.sql.CLOB implements it.
package oracle.jdbc;

import java.sql.Clob;

public interface OracleClob extends Clob {
}
