package oracle.dbtools.auth.sessions;

/**
 * A token that stands for an authenticated session.
 */
public interface SecurityToken {
    /** the cookie that carries a {@link Kind#FIRST_PARTY} token */
    String FIRST_PARTY_COOKIE = "__ords_sid__";

    /**
     * Who issued a token.
     */
    enum Kind {
        /** a session of the database's own applications, whose users sign in there */
        FIRST_PARTY
    }
}
