package oracle.dbtools.oauth.jwt.profile.common;

/**
 * The schema has no JWT profile.
 */
public class JWTProfileNotAvailableException extends Exception {
  private static final long serialVersionUID = 1L;

  public JWTProfileNotAvailableException() {
    super("No JWT profile is defined");
  }
}
