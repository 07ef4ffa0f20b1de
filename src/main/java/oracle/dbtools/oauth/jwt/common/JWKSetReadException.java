package oracle.dbtools.oauth.jwt.common;

/**
 * A JWK Set could not be fetched or read.
 */
public class JWKSetReadException extends Exception {
  private static final long serialVersionUID = 1L;

  public JWKSetReadException(final String message) {
    super(message);
  }

  public JWKSetReadException(final Throwable cause) {
    super(cause);
  }
}
