package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonObject;
import jakarta.json.spi.JsonProvider;

import java.io.StringReader;

/**
 * One JSON Web Key (RFC 7517): a JSON object with at least its key type ({@code kty}).
 */
public class JWK {
  private final JsonObject json;

  /**
   * @param json the key's JSON text
   * @throws IllegalArgumentException if the text is not a JSON object with a key type
   */
  public JWK(final String json) {
    try {
      this.json = JsonProvider.provider().createReader(new StringReader(json)).readObject();
    } catch (final RuntimeException e) {
      throw new IllegalArgumentException("Not a JSON Web Key: " + e.getMessage(), e);
    }
    if (!this.json.containsKey("kty")) {
      throw new IllegalArgumentException("A JSON Web Key must have a key type (kty)");
    }
  }

  /**
   * @return the key's identifier ({@code kid}), or null
   */
  public String getKeyId() {
    return json.getString("kid", null);
  }

  /**
   * @return the key's members
   */
  public JsonObject toJsonObject() {
    return json;
  }
}
