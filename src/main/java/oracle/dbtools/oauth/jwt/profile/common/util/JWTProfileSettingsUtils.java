package oracle.dbtools.oauth.jwt.profile.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Utility methods shared by JWT profile loaders for schema overrides and configured allowlists.
 */
public final class JWTProfileSettingsUtils {
	/**
	 * Looks up one property by key. Only the first row's value is used, and a missing row means no
	 * override.
	 */
	private static final String ORDS_PROPERTY_STMT = "select value from ords_metadata.user_ords_properties where key = ?";
	private static final String PLSQL_DBMS_UTILITY_RESOLVE_PROPERTIES_TABLE = 
			"DECLARE " 
			+ " schema  VARCHAR2(30); part1 VARCHAR2(30); part2 VARCHAR2(30); dblink  VARCHAR2(30); part1_type  NUMBER(10); object_number NUMBER(10);"
			+ "BEGIN "  
			+ " dbms_utility.name_resolve('ords_metadata.user_ords_properties', 0, schema, part1, part2, dblink, part1_type, object_number);"
			+ "END;";

	private JWTProfileSettingsUtils() {
	}

	/**
	 * Returns the effective allowed values for a setting, using the schema override when enabled.
	 */
	public static List<String> effectiveAllowedValues(Connection conn, Log log, String key, String configuredValue, 
			boolean useSchemaOverride) {
		if (!useSchemaOverride) {
			return JWTParserUtils.toList(configuredValue);
		}
		// A missing property row or a null value falls back to the configured value, so the
		// override only replaces and never empties it.
		String schemaOverride = schemaOverrideValue(conn, log, key);
		return JWTParserUtils.toList(schemaOverride != null ? schemaOverride : configuredValue);
	}

	/**
	 * Converts a configured setting value into a list.
	 */
	public static List<String> toList(String value) {
		return JWTParserUtils.toList(value);
	}

	/**
	 * Reads a schema override value for the specified setting key when available.
	 */
	private static String schemaOverrideValue(Connection conn, Log log, String key) {
		// No connection, or a properties view that cannot be resolved, means no override rather
		// than an error.
		if (conn == null || !canAccessUserProperties(conn, log)) {
			return null;
		}

		try (PreparedStatement stmt = conn.prepareStatement(ORDS_PROPERTY_STMT)) {
			stmt.setString(1, key);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getString("value") : null;
			}
		} catch (SQLException e) {
			fine(log, "SQLException reported while trying to read USER_ORDS_PROPERTIES.");
			fine(log, e);
			return null;
		}
	}

	/**
	 * Checks whether the schema settings metadata view is available.
	 */
	private static boolean canAccessUserProperties(Connection conn, Log log) {
		try (PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_PROPERTIES_TABLE);
		     ResultSet rs = stmt.executeQuery()) {
			return true;
		} catch (SQLException e) {
			// Only the "does not exist" message counts as unavailable. Any other failure lets the
			// property query run, and errors from that query also become no override.
			if (!e.getMessage().contains("object ords_metadata.user_ords_properties does not exist")) {
				return true;
			}
			fine(log, "SQLException reported while trying to verify USER_ORDS_PROPERTIES view.");
			fine(log, e);
			return false;
		}
	}

	/**
	 * Writes a log entry using either a throwable or message overload as needed.
	 */
	private static void fine(Log log, Object value) {
		// A null log or value is skipped, so callers can log without checking either.
		if (log == null || value == null) {
			return;
		}
		if (value instanceof Throwable) {
			log.fine((Throwable) value);
			return;
		}
		log.fine(String.valueOf(value));
	}
}
