/*
 * Reads a name and password through a single callback handler call, looks the name up in a realm
 * built once at construction, and turns a match into a principal with the user's roles. With no
 * configuration folder the realm is null and every call answers unknown, so that authenticators
 * later in the order decide.
 */
package oracle.dbtools.auth;

import java.nio.file.Path;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import oracle.dbtools.common.credentials.FileCredentialsStore;
import oracle.dbtools.common.credentials.Realm;
import oracle.dbtools.common.credentials.User;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates the users of the configuration folder's {@code credentials} file (a
 * {@link FileCredentialsStore}) by the name and password that the callback handler gives: unknown
 * for a name that the file lacks, invalid for a wrong password.
 */
@Provides
public class RealmAuthenticator implements Authenticator {
    @Inject
    RealmAuthenticator(@Optional @Named("conf-folder") Path conf, RoleBasedPrincipals principals) {
        // The file is resolved once here, so each call queries the same realm.
        this.realm = conf == null ? null : FileCredentialsStore.realm("credentials", conf.resolve("credentials"));
        this.principals = principals;
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        NameCallback name = new NameCallback("username");
        PasswordCallback password = new PasswordCallback("password", false);

        try {
            // Any failure of the handler, such as a callback it does not support, gives unknown
            // rather than invalid.
            callbackHandler.handle(new Callback[] { name, password });
        }
        catch (Exception e) {
            return AuthenticationResult.unknown();
        }
        // A missing name or password is treated like a name the file lacks.
        User user = realm == null || name.getName() == null || password.getPassword() == null ? null : realm.user(name.getName());

        if (user == null) {
            return AuthenticationResult.unknown();
        }
        TextSecret secret = new TextSecret(new String(password.getPassword()));

        // The callback's copy of the password is cleared once the secret holds its text.
        password.clearPassword();

        // An invalid answer still loses to a later authenticator's valid one in Authenticators.
        return user.validate(secret) ? AuthenticationResult.valid(principals.principal(user.getName(), user.getRoles())) : AuthenticationResult.invalid();
    }

    private final Realm realm;
    private final RoleBasedPrincipals principals;
}
