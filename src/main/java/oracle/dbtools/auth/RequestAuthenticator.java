package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

/**
 * An authenticator that reads the request itself, such as its headers; {@link Authenticators}
 * hands it the request.
 */
public interface RequestAuthenticator {
    AuthenticationResult authenticate(CallbackHandler callbackHandler, HttpServletRequest request);
}
