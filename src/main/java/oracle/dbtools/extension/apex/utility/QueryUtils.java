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
        try (CallableStatement call = conn.prepareCall("begin apex_application_install." + property.substring("apex.command.".length()) + "(?); end;")) {
            call.setInt(1, value);
            call.execute();
        }
    }
}
