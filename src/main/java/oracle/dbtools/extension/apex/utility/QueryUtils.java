package oracle.dbtools.extension.apex.utility;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Sets the APEX session properties that an import of an application reads.
 */
public final class QueryUtils {
    private QueryUtils() {
    }

    /**
     * Sets a property of the connection's APEX session. A property {@code apex.command.<procedure>}
     * is set by that procedure of {@code apex_application_install}, for example
     * {@code apex.command.set_subscription_mode}.
     *
     * @throws SQLException if the database refuses it
     *
     * @throws IllegalArgumentException for a property of another form
     */
    public static void setApexSessionProperty(Connection conn, String property, int value) throws SQLException {
        if (!property.matches("apex\\.command\\.set_[a-z_]+")) {
            throw new IllegalArgumentException("Not an APEX session property: " + property);
        }
        install(conn, property.substring("apex.command.".length()), value);
    }

    /**
     * Calls the procedure of {@code apex_application_install} with the value.
     *
     * @throws SQLException if the database refuses it
     */
    static void install(Connection conn, String procedure, Object value) throws SQLException {
        try (CallableStatement call = conn.prepareCall("begin apex_application_install." + procedure + "(?); end;")) {
            call.setObject(1, value);
            call.execute();
        }
    }
}
