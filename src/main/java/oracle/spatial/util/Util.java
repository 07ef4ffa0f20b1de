package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * Quoting of names that are put into SQL text.
 */
public class Util {

    private Util() {
    }

    /**
     * Quotes a table name, plain or qualified as schema.table (split at the first dot), part by
     * part as the connection's driver quotes an identifier. The parts are taken as the dictionary
     * stores them: a name that would read the same unquoted is left as it is.
     */
    public static String enquoteTableName(Connection connection, String tableName) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            int pos = tableName.indexOf('.');
            if (pos < 0) {
                return stmt.enquoteIdentifier(tableName, false);
            }
            return stmt.enquoteIdentifier(tableName.substring(0, pos), false) + "."
                    + stmt.enquoteIdentifier(tableName.substring(pos + 1), false);
        }
    }

    /**
     * Encloses a name in double quotes, upper-cased first when capitalize is set. A name that is
     * already quoted keeps its case. A name that is empty or holds a double quote or NUL cannot be
     * quoted and raises SQLException.
     */
    public static String enquoteNameSQLName(String name, boolean capitalize) throws SQLException {
        String text = name;
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        } else if (capitalize) {
            text = text.toUpperCase(Locale.ROOT);
        }
        if (text.isEmpty() || text.indexOf('"') >= 0 || text.indexOf('\0') >= 0) {
            throw new SQLException("Invalid SQL name: " + name);
        }
        return '"' + text + '"';
    }
}
