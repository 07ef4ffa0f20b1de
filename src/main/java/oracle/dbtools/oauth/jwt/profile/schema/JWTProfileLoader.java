/*
 * Reads the JWT profile stored in the database for the connected schema and merges it with global
 * settings. call() first runs a PL/SQL name_resolve block to check that the profile view resolves,
 * then queries it, preferring the statement that includes role_claim_name and retrying without
 * that column when the database reports error 904 or 942. The first row becomes the profile: its
 * skew and age replace the global values when set, scope and role allowlists may be replaced by
 * schema properties, and the JWK URL plus the configured URL allowlist decide the trust mode. An
 * unresolvable view or an empty result ends in JWTProfileNotAvailableException.
 */
package oracle.dbtools.oauth.jwt.profile.schema;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfileNotAvailableException;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTProfileSettingsUtils;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads JWT profile settings from the schema metadata table.
 */
@Provides
public class JWTProfileLoader implements Callable<JWTProfile> {
	/**
	 * Skew and age here are fallbacks used only when the row's column is null; cache size and
	 * timeouts always come from these fields.
	 */
	private final TimeDuration globalAllowedSkew;
	private final TimeDuration globalAllowedAge;
	private final int globalJWKSMaxSize;
	private final TimeDuration globalJWKSConnectionTimeout;
	private final TimeDuration globalJWKSReadTimeout;
	/**
	 * Raw JWK URL allowlist, turned into a list for each mapped row and passed to the validator
	 * with the row's URL.
	 */
	private final String configuredAllowedJwkUrls;
	private final String configuredAllowedScopes;
	private final String configuredAllowedRoles;
	private final Connection conn;
	private final Log log;

	/**
	 * The block's output variables are discarded; it matters only whether execution raises an
	 * SQLException.
	 */
	private static final String PLSQL_DBMS_UTILITY_RESOLVE_TABLE = 
			"DECLARE " 
			+ "schema  VARCHAR2(30); part1 VARCHAR2(30); part2 VARCHAR2(30); dblink  VARCHAR2(30); part1_type  NUMBER(10); object_number NUMBER(10);"
			+ "BEGIN "  
			+ " dbms_utility.name_resolve('ords_metadata.user_ords_jwt_profile', 0, schema, part1, part2, dblink, part1_type, object_number);"
			+ "END;";

	private static final String JWT_PROPERTIES_STMT =
			"SELECT jwk_url, issuer, audience, allowed_skew, allowed_age FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

	/**
	 * Tried first; JWT_PROPERTIES_STMT is the fallback for a view that lacks role_claim_name.
	 */
	private static final String JWT_RBAC_PROPERTIES_STMT =
			"SELECT jwk_url, issuer, audience, allowed_skew, allowed_age, role_claim_name FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

	public JWTProfileLoader(
			Log log,
			@Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Optional@Named("security.jwks.allowed.urls") String allowedJwkUrls) {
		// Delegates with the scope and role allowlists left null.
		this(log, conn, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, allowedJwkUrls, null, null);
	}

	@Inject
	public JWTProfileLoader(
			Log log,
			@Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Optional@Named("security.jwks.allowed.urls") String allowedJwkUrls,
			@Optional@Named("security.jwt.profile.allowed.scopes") String allowedScopes,
			@Optional@Named("security.jwt.profile.allowed.roles") String allowedRoles) {
		this.log = log;
		this.conn = conn;
		this.globalAllowedSkew = allowedSkew;
		this.globalAllowedAge = allowedAge;
		this.globalJWKSMaxSize = jwksMaxSize;
		this.globalJWKSConnectionTimeout = jwksConnectionTimeout;
		this.globalJWKSReadTimeout = jwksReadTimeout;
		this.configuredAllowedJwkUrls = allowedJwkUrls;
		this.configuredAllowedScopes = allowedScopes;
		this.configuredAllowedRoles = allowedRoles;
	}

	/**
	 * Loads a JWT profile from schema metadata and fails when none is available.
	 */
	@Override
	public JWTProfile call() throws Exception {
		// Optional is fully qualified because the DI annotation Optional is imported under the
		// same simple name.
		java.util.Optional<JWTProfile> profile = JWTProfile(conn);
		// Empty covers both an unresolvable view and a view with no rows.
		if (profile.isEmpty()) {
			throw new JWTProfileNotAvailableException();
		}
		return profile.get();
	}

	/**
	 * Reads JWT profile metadata using role-aware statement first, then compatibility fallback.
	 */
	private java.util.Optional<JWTProfile> JWTProfile(Connection conn) throws SQLException, MalformedURLException {
		if(JWTMetadataAvailable()) {
			try (Statement stmt = conn.createStatement(); 
					ResultSet resultSet = stmt.executeQuery(JWT_RBAC_PROPERTIES_STMT)){
				// Only the first row is mapped; any further rows are ignored.
				if (resultSet.next()) {
					return java.util.Optional.of(JWTProfile(resultSet, true));
				}
				return java.util.Optional.empty();
			} catch (SQLException e) {
				int sqlErrorCode = e.getErrorCode();
				// These two codes are taken as a missing role_claim_name column, so the view is
				// read again without it; an SQLException from this retry is not caught and leaves
				// the method unchanged.
				if(sqlErrorCode == 904 || sqlErrorCode == 942) {
					log.finest("[JWT profile] Potential mismatch of ORDS version: status role_claim_name column missing.");

					try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(JWT_PROPERTIES_STMT)){
						if (rs.next()) {
							return java.util.Optional.of(JWTProfile(rs, false));
						}
						return java.util.Optional.empty();
					}

				}else {
					// Any other code is converted by JDBCServletResponseExceptions.handle and
					// thrown, instead of being reported as no profile.
					log.finest("[JWT profile] Unexpected error determining if ORDS is available for JWT profile operations.");
					throw JDBCServletResponseExceptions.handle(e);
				}            
			}
		}
		else {
			return java.util.Optional.empty();
		}
	}

	/**
	 * Maps a metadata row to a {@link JWTProfile}, handling optional role claim support.
	 */
	JWTProfile JWTProfile(ResultSet rs, boolean isRoleClaimNameAvailable) throws SQLException, MalformedURLException {
		// Passing true lets a value stored under this key in user_ords_properties replace the
		// configured string; when the connection is null, the view is unavailable, no row exists
		// or the read fails, the configured string is used.
		List<String> allowedScopes = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log, 
				"security.jwt.profile.allowed.scopes", configuredAllowedScopes, true);
		List<String> allowedRoles = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log, 
				"security.jwt.profile.allowed.roles", configuredAllowedRoles, true);
		List<String> allowedJwkUrls = JWTProfileSettingsUtils.toList(configuredAllowedJwkUrls);
		URL jwkURL = new URL(rs.getString("jwk_url"));
		// The validator's result, computed from the schema-supplied URL and the allowlist, becomes
		// the profile's trust mode.
		JWTProfile.JWKURLTrustMode trustMode = JWKURLValidator.validateConfiguredSchemaJWKURL(jwkURL, allowedJwkUrls);

		// Both branches build the same profile, except that without the column the role claim name
		// is null.
		if (isRoleClaimNameAvailable) {
			return new JWTProfile(
					jwkURL,
					rs.getString("issuer"),
					rs.getString("audience"),
					getTimeDuration(rs.getBigDecimal("allowed_skew"), globalAllowedSkew),
					getTimeDuration(rs.getBigDecimal("allowed_age"), globalAllowedAge),
					globalJWKSMaxSize,
					globalJWKSConnectionTimeout,
					globalJWKSReadTimeout,
					rs.getString("role_claim_name"),
					allowedScopes, allowedRoles, trustMode);
		}
		else {
			return new JWTProfile(
					jwkURL,
					rs.getString("issuer"),
					rs.getString("audience"),
					getTimeDuration(rs.getBigDecimal("allowed_skew"), globalAllowedSkew),
					getTimeDuration(rs.getBigDecimal("allowed_age"), globalAllowedAge),
					globalJWKSMaxSize,
					globalJWKSConnectionTimeout,
					globalJWKSReadTimeout,
					null,
					allowedScopes, allowedRoles, trustMode);
		}
	}

	/**
	 * Converts metadata BigDecimal seconds into a {@link TimeDuration}, treating zero or negative values as disabled.
	 */
	private TimeDuration getTimeDuration(BigDecimal value, TimeDuration defaultValue) {
		// A null column means the row sets no value, so the global setting applies.
		if (value == null) {
			return defaultValue;
		}

		// longValue drops any fraction: 0.5 becomes 0 and disables the check, while 90.7 becomes
		// 90 seconds.
		long specifiedLongValue = value.longValue();
		if (specifiedLongValue <= 0) {
			return TimeDuration.disabled();
		}
		TimeDuration specifiedValue = new TimeDuration(value.longValue(), TimeUnit.SECONDS);
		return specifiedValue;
	}

	/**
	 * Checks whether the JWT metadata view exists and can be resolved.
	 */
	private boolean JWTMetadataAvailable() {
		// Any SQLException, whatever its cause, makes this return false, so call() reports the
		// profile as unavailable rather than surfacing the error.
		try (PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_TABLE);
				ResultSet rs = stmt.executeQuery();){
			return true;
		} catch (SQLException e) {
			log.fine("SQLException reported while trying to verify USER_ORDS_JWT view");
			log.fine(e);
			return false;
		}        
	}

}
