/*
 * Feeds the request's username and password form fields to JAAS name and password callbacks, and
 * the request itself to an HttpServletRequestCallback. Any other callback is refused. The form
 * fields are read again on each call to handle.
 */
package oracle.dbtools.oauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.common.util.FormFields;

/**
 * The resource owner's credentials of a password grant: the form fields {@code username} and
 * {@code password}, and the request they came with.
 */
class ResourceOwnerAuthentication implements CallbackHandler {
    private final HttpServletRequest request;

    ResourceOwnerAuthentication(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        FormFields fields = new FormFields(request);
        for (Callback callback : callbacks) {
            if (callback instanceof HttpServletRequestCallback) {
                ((HttpServletRequestCallback) callback).setRequest(request);
            } else if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(fields.get("username"));
            } else if (callback instanceof PasswordCallback) {
                // A missing password field sets the callback's password to null rather than to an
                // empty array.
                String password = fields.get("password");
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else {
                // Throwing stops at the first unsupported callback; the callbacks before it in the
                // array have already been filled.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
