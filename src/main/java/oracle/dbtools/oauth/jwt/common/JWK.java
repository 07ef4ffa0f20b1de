package oracle.dbtools.oauth.jwt.common;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

/**
 * One JSON Web Key (RFC 7517), parsed by the key type ({@code kty}) that it must have.
 */
public class JWK {
  private final com.nimbusds.jose.jwk.JWK key;

  /**
   * @param json the key's JSON text
   * @throws IllegalArgumentException if the text is not a JSON Web Key
   */
  public JWK(final String json) {
    try {
      this.key = com.nimbusds.jose.jwk.JWK.parse(json);
    } catch (final ParseException e) {
      throw new IllegalArgumentException("Not a JSON Web Key: " + e.getMessage(), e);
    }
  }

  /**
   * @return the key's identifier ({@code kid}), or null
   */
  public String getKeyId() {
    return key.getKeyID();
  }

  /**
   * @param token a signed token
   * @return whether the token's signature is this public key's
   * @throws JOSEException if this is not a public key, or not one of the token's algorithm
   */
  public boolean verifies(final SignedJWT token) throws JOSEException {
    if (!(key instanceof AsymmetricJWK)) {
      throw new JOSEException("Not a public key: " + key.getKeyType());
    }
    return token.verify(new DefaultJWSVerifierFactory().createJWSVerifier(token.getHeader(), ((AsymmetricJWK) key).toPublicKey()));
  }
}
