package oracle.dbtools.oauth.jwt.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.oauth.jwt.common.JWTClaim.InvalidJWTClaimsException;

/**
 * The claims of a token, by name.
 */
public class ClaimSet {
  private final Map<String, JWTClaim> claims = new LinkedHashMap<>();

  /**
   * @throws InvalidJWTClaimsException if a claim is missing its name or comes twice
   */
  public ClaimSet(final JWTClaim... claims) throws InvalidJWTClaimsException {
    for (final JWTClaim claim : claims) {
      if (claim == null || claim.getName() == null || this.claims.put(claim.getName(), claim) != null) {
        throw new InvalidJWTClaimsException("JSON Web Token Validation Error: Invalid Claims");
      }
    }
  }

  public Optional<JWTClaim> getJWTClaim(final String name) {
    return Optional.ofNullable(claims.get(name));
  }
}
