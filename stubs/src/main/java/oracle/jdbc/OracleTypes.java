// Stands in for oracle.jdbc.OracleTypes, the database driver's type codes: only the codes the
// code uses, given the JDBC standard codes of the same kinds.
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {

    /** A collection of a named database type. */
    public static final int ARRAY = Types.ARRAY;

    /** A cursor (its rows, read with OracleCallableStatement.getCursor). */
    public static final int CURSOR = Types.REF_CURSOR;

    /** A JSON value (no standard code has it). */
    public static final int JSON = 2016;

    private OracleTypes() {
    }
}
