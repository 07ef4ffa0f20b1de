/*
 * Holds the settings used to check JSON Web Tokens: where the signing keys are fetched, the size
 * and time limits for that fetch, the expected issuer and audience, the tolerated clock skew and
 * token age, and the role claim name and allow lists used when claims are mapped to scopes and
 * roles. All validation happens in the constructor. Every field is final and the getters return
 * the stored values.
 */
package oracle.dbtools.oauth.jwt.profile.common;

import java.net.URL;
import java.util.List;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.conf.TimeDuration;

public class JWTProfile {
  public enum JWKURLTrustMode {
    STRICT_SCHEMA,
    ADMIN_CONTROLLED
  }
  private final URL jwkURL;
  private final String audience;
  private final String issuer;
  private final TimeDuration allowedSkew;
  private final TimeDuration allowedAge;

  private final int jwksMaxSize;

  private final TimeDuration jwksConnectionTimeout;
  private final TimeDuration jwksReadTimeout;
  private final JWKURLTrustMode jwkURLTrustMode;
  private final String roleClaimName;
  private final List<String> allowedScopes;
  private final List<String> allowedRoles;

  public JWTProfile(URL jwkURL, String issuer, String audience,  TimeDuration allowedSkew, TimeDuration allowedAge, int jwksMaxSize, TimeDuration jwksConnectionTimeout,TimeDuration jwksReadTimeout, String roleClaimName, List<String> allowedScopes, List<String> allowedRoles,JWKURLTrustMode jwkURLTrustMode) {
    // Issuer and audience must be non-null and non-empty. The four durations, the trust mode and
    // the URL must be non-null, and any failure throws IllegalArgumentException.
    IllegalArgumentChecker.ifNullOrEmptyThrowIAE(issuer, audience);
    IllegalArgumentChecker.ifNullThrowIAE(allowedSkew, allowedAge, jwksConnectionTimeout,jwksReadTimeout);
    IllegalArgumentChecker.ifNullThrowIAE(jwkURLTrustMode);

    IllegalArgumentChecker.ifNullThrowIAE(jwkURL);
    // Range-checked against 0 and Integer.MAX_VALUE.
    IllegalArgumentChecker.ifOutsideBoundsThrowIAE(jwksMaxSize, 0, Integer.MAX_VALUE);
    this.jwkURL = jwkURL;
    this.issuer = issuer;
    this.audience = audience;
    this.allowedSkew = allowedSkew;
    this.allowedAge = allowedAge;
    this.jwksMaxSize = jwksMaxSize;
    this.jwksConnectionTimeout = jwksConnectionTimeout;
    this.jwksReadTimeout = jwksReadTimeout;
    // roleClaimName, allowedScopes and allowedRoles are not validated and may be null. In
    // JWTClaimsSet's terms, a null name means no roles are read, and a null list admits no
    // allow-list-eligible values.
    this.roleClaimName = roleClaimName;
    // The lists are stored by reference, not copied, so later changes by the caller show through
    // the getters.
    this.allowedScopes = allowedScopes;
    this.allowedRoles = allowedRoles;
    this.jwkURLTrustMode = jwkURLTrustMode;
  }
  public TimeDuration getJWKSReadTimeout() {
    return jwksReadTimeout;
  }
  public TimeDuration getJWKSConnectionTimeout() {
    return jwksConnectionTimeout;
  }
  public int getJWKSMaxSize() {
    return jwksMaxSize;
  }
  public TimeDuration getAllowedAge() {
    return allowedAge;
  }
  public TimeDuration getAllowedSkew() {
    return allowedSkew;
  }
  public String getAudience() {
    return audience;
  }
  public String getIssuer() {
    return issuer;
  }
  public URL getJWKURL() {
    return jwkURL;
  }
  public JWKURLTrustMode getJWKURLTrustMode() {
    return jwkURLTrustMode;
  }
  public String getRoleClaimName() {
    return roleClaimName;
  }
  public List<String> getAllowedScopes() {
    return allowedScopes;
  }
  public List<String> getAllowedRoles() {
    return allowedRoles;
  }
}
