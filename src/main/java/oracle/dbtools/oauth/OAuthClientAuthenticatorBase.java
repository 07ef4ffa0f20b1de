/*
 * Collects a client's identifier and secret through a JAAS callback handler and passes them to the
 * subclass's verify, which returns valid or invalid. A handler that fails, or that leaves either
 * value unset, gives unknown instead of invalid. Subclasses build a valid client's principal
 * through clientPrincipal, which uses the principals passed to the constructor.
 */
package oracle.dbtools.oauth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Authenticates a client by the name and password that the callback handler gives (the client
 * identifier and secret); unknown when it gives none.
 */
public abstract class OAuthClientAuthenticatorBase {
    private final RoleBasedPrincipals principals;

    protected OAuthClientAuthenticatorBase(RoleBasedPrincipals principals) {
        this.principals = principals;
    }

    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        NameCallback name = new NameCallback("client_id");
        PasswordCallback secret = new PasswordCallback("client_secret", false);
        try {
            // Both callbacks go in one call, so the handler fills the name and the password
            // together; an IOException or an unsupported callback ends authentication as unknown.
            callbackHandler.handle(new Callback[] { name, secret });
        } catch (IOException | UnsupportedCallbackException e) {
            return unknown();
        }
        if (name.getName() == null || secret.getPassword() == null) {
            return unknown();
        }
        TextSecret clientSecret = new TextSecret(new String(secret.getPassword()));
        // new String already copied the characters, so clearing the callback's array here leaves
        // the secret that verify receives intact.
        secret.clearPassword();
        return verify(name.getName(), clientSecret);
    }

    /**
     * @return valid with the client's principal, or invalid
     */
    protected abstract AuthenticationResult verify(String clientId, TextSecret clientSecret);

    protected AuthenticationResult unknown() {
        return AuthenticationResult.unknown();
    }

    protected AuthenticationResult invalid() {
        return AuthenticationResult.invalid();
    }

    protected RoleBasedPrincipal clientPrincipal(String clientId, String[] roles) {
        return principals.principal(clientId, roles);
    }
}
