package oracle.dbtools.auth.sessions;

/**
 * A token that stands for an authenticated session.
 */
public interface SecurityToken {
    /**
     * Who issued a token.
     */
    enum Kind {
        /** a session of the database's own applications, whose users sign in there */
        FIRST_PARTY
    }
}
