/*
 * Pairs a validated session with the principal it belongs to.
 */
package oracle.dbtools.auth.sessions;

import java.security.Principal;

/**
 * A valid session and whom it belongs to.
 */
public final class Session {
    /**
     * Package-private: Sessions builds one only after the database confirms the token.
     */
    Session(Principal principal) {
        this.principal = principal;
    }

    public Principal principal() {
        return principal;
    }

    @Override
    public String toString() {
        return "Session[" + principal.getName() + "]";
    }

    private final Principal principal;
}
