package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonString;
import jakarta.json.JsonValue;

/**
 * One claim of a token's payload: its name and JSON value.
 */
public class JWTClaim {
  private final String name;
  private final JsonValue value;

  public JWTClaim(final String name, final JsonValue value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the value's text when it is a JSON string, else null
   */
  public String getStringValue() {
    return value instanceof JsonString ? ((JsonString) value).getString() : null;
  }

  /**
   * The claims of a token break a rule.
   */
  public static class InvalidJWTClaimsException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidJWTClaimsException(final String message) {
      super(message);
    }
  }
}
