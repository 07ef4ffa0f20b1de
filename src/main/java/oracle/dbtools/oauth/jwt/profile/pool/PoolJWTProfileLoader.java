/*
 * Builds a JWTProfile from values injected by name: issuer, audience, JWK URL, optional role claim
 * name, clock-skew and age limits, JWKS cache size and timeouts, and optional scope and role
 * allowlists. Every constructor funnels into the injected one, filling the parameters it lacks
 * with null. call() turns the two allowlist strings into lists with schema overrides switched off,
 * then parses the JWK URL and passes it to the validator. It returns a profile whose trust mode is
 * fixed at ADMIN_CONTROLLED.
 */
package oracle.dbtools.oauth.jwt.profile.pool;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.net.URL;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTProfileSettingsUtils;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads JWT profile settings from datasource/pool configuration.
 */
@Provides
public class PoolJWTProfileLoader implements Callable<JWTProfile> {
	/**
	 * These global limits go unchanged into every profile this loader builds; unlike the schema
	 * loader, no per-profile column can replace them here.
	 */
	private final TimeDuration globalAllowedSkew;
	private final TimeDuration globalAllowedAge;
	private final int globalJWKSMaxSize;
	private final TimeDuration globalJWKSConnectionTimeout;
	private final TimeDuration globalJWKSReadTimeout;
	private final String iss;
	private final String aud;
	private final String jwk_url;
	private final String role_claim_name;
	/**
	 * Raw allowlist strings as configured, null when the optional settings are absent; they are
	 * split into lists only in call().
	 */
	private final String configuredAllowedScopes;
	private final String configuredAllowedRoles;
	/**
	 * Only handed on to the settings helper, which, given the false override flag from call(),
	 * returns before reading it.
	 */
	private final Connection conn;
	private final Log log;

	public PoolJWTProfileLoader(
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Named("security.jwt.profile.audience") String aud,
			@Named("security.jwt.profile.issuer") String iss,
			@Named("security.jwt.profile.jwk.url") String jwk_url,
			@Optional@Named("security.jwt.profile.role.claim.name") String role_claim_name) {
		// Delegates with no log, no connection and both allowlists null.
		this(null, null, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, 
				jwksReadTimeout, aud, iss, jwk_url, role_claim_name, null, null);
	}

	public PoolJWTProfileLoader(
			Log log,
			@Optional@Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Named("security.jwt.profile.audience") String aud,
			@Named("security.jwt.profile.issuer") String iss,
			@Named("security.jwt.profile.jwk.url") String jwk_url,
			@Optional@Named("security.jwt.profile.role.claim.name") String role_claim_name) {
		// Same as the injected constructor but with the scope and role allowlists left null.
		this(log, conn, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout,
				aud, iss, jwk_url, role_claim_name, null, null);
	}

	@Inject
	public PoolJWTProfileLoader(
			Log log,
			@Optional@Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Named("security.jwt.profile.audience") String aud,
			@Named("security.jwt.profile.issuer") String iss,
			@Named("security.jwt.profile.jwk.url") String jwk_url,
			@Optional@Named("security.jwt.profile.role.claim.name") String role_claim_name,
			@Optional@Named("security.jwt.profile.allowed.scopes") String allowedScopes,
			@Optional@Named("security.jwt.profile.allowed.roles") String allowedRoles) {
		this.log = log;
		this.conn = conn;
		this.globalAllowedSkew = allowedSkew;
		this.globalAllowedAge = allowedAge;
		this.globalJWKSMaxSize = jwksMaxSize;
		this.globalJWKSConnectionTimeout = jwksConnectionTimeout;
		this.globalJWKSReadTimeout = jwksReadTimeout;
		this.aud = aud;
		this.iss = iss;
		this.jwk_url = jwk_url;
		this.role_claim_name = role_claim_name;
		this.configuredAllowedScopes = allowedScopes;
		this.configuredAllowedRoles = allowedRoles;
	}

	/**
	 * Builds a JWT profile from pool/global configuration.
	 */
	@Override
	public JWTProfile call() throws Exception {
		// With useSchemaOverride false, effectiveAllowedValues returns JWTParserUtils.toList of
		// the configured string at once, so any database value stored under this key is never
		// consulted.
		List<String> allowedScopes = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log, 
				"security.jwt.profile.allowed.scopes", configuredAllowedScopes, false);
		List<String> allowedRoles = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log, 
				"security.jwt.profile.allowed.roles", configuredAllowedRoles, false);
		// The URL is parsed before validation, so a malformed setting leaves call() as
		// MalformedURLException before any profile is built.
		URL jwkURL = new URL(jwk_url);
		JWKURLValidator.validateAdminConfiguredJWKURL(jwkURL);
		// The trust mode is always ADMIN_CONTROLLED here, whereas the schema loader takes it from
		// its validator's result.
		return new JWTProfile(jwkURL, iss, aud, globalAllowedSkew, globalAllowedAge, globalJWKSMaxSize,
				globalJWKSConnectionTimeout, globalJWKSReadTimeout, role_claim_name, allowedScopes, allowedRoles, 
				JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED);
	}
}
