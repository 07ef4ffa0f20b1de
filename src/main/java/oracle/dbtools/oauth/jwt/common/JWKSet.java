package oracle.dbtools.oauth.jwt.common;

import java.util.List;
import java.util.Optional;

/**
 * The keys of a JWK Set document, by which token signatures are checked.
 */
public class JWKSet {
  private final List<JWK> keys;

  public JWKSet(final List<JWK> keys) {
    this.keys = List.copyOf(keys);
  }

  /**
   * @param keyId a key identifier ({@code kid})
   * @return the key of that identifier
   */
  public Optional<JWK> getKey(final String keyId) {
    return keys.stream().filter(key -> keyId != null && keyId.equals(key.getKeyId())).findFirst();
  }
}
