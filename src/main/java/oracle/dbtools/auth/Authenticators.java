package oracle.dbtools.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * Every {@link Authenticator} plug-in of a request's scope, in {@code @Priority} order. The first
 * valid result is the answer; else invalid when one of them found the credentials invalid, else
 * unknown. A {@link RequestAuthenticator} is given the request that the handler gives.
 */
public final class Authenticators {
    /**
     * @param authenticators the authenticators, in order
     */
    public Authenticators(Iterable<Authenticator> authenticators) {
        this.authenticators = authenticators;
    }

    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        HttpServletRequest request = request(callbackHandler);
        AuthenticationResult answer = AuthenticationResult.unknown();

        for (Authenticator authenticator : authenticators) {
            AuthenticationResult result = authenticator instanceof RequestAuthenticator && request != null
                ? ((RequestAuthenticator)authenticator).authenticate(callbackHandler, request)
                : authenticator.authenticate(callbackHandler);

            if (result.isValid()) {
                return result;
            }
            if (result.isInvalid()) {
                answer = result;
            }
        }

        return answer;
    }

    private static HttpServletRequest request(CallbackHandler callbackHandler) {
        HttpServletRequestCallback callback = new HttpServletRequestCallback();

        try {
            callbackHandler.handle(new Callback[] { callback });
        }
        catch (IOException | UnsupportedCallbackException e) {
            return null;
        }

        return callback.getRequest();
    }

    private final Iterable<Authenticator> authenticators;
}
