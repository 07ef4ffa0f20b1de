/*
 * Turns a request's first-party session cookie into an authenticated principal. Each cookie named
 * SecurityToken.FIRST_PARTY_COOKIE is checked by Sessions, and the first valid one has its
 * principal's name resolved through RoleBasedPrincipals. Without a request, the answer is unknown.
 */
package oracle.dbtools.auth.sessions;

import jakarta.inject.Inject;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RequestAuthenticator;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates a request by its first-party session: a {@link SecurityToken#FIRST_PARTY_COOKIE}
 * whose value {@link Sessions} validates makes the session's principal the request's user.
 */
@Provides
public class SessionAuthenticator implements Authenticator, RequestAuthenticator {
    @Inject
    SessionAuthenticator(Sessions sessions, RoleBasedPrincipals principals) {
        this.sessions = sessions;
        this.principals = principals;
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        return AuthenticationResult.unknown();
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler, HttpServletRequest request) {
        // getCookies may give null when the request carries none; the empty array then runs the
        // loop zero times, ending in unknown.
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
            // Other cookies, and session cookies Sessions rejects, yield null and the loop moves
            // on: with a stale then a valid cookie, the second wins.
            Session session = cookie.getName().equals(SecurityToken.FIRST_PARTY_COOKIE)
                    ? sessions.validate(SecurityToken.Kind.FIRST_PARTY, cookie.getValue()) : null;

            if (session != null) {
                return AuthenticationResult.valid(principals.principal(session.principal().getName()));
            }
        }

        return AuthenticationResult.unknown();
    }

    private final Sessions sessions;
    private final RoleBasedPrincipals principals;
}
