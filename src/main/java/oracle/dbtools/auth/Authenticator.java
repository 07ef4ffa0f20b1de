package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Checks the credentials that a callback handler gives (a name and password, the request through
 * {@link HttpServletRequestCallback}). Plug-ins that implement it take part in {@link Authenticators}.
 */
public interface Authenticator {
    AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
