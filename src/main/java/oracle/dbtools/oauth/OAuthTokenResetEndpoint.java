package oracle.dbtools.oauth;

/**
 * The types of a token revocation request (RFC 7009) that {@link OAuthProvider#revokeToken} takes.
 * No endpoint of this server revokes tokens.
 */
final class OAuthTokenResetEndpoint {
    private OAuthTokenResetEndpoint() {
    }

    /**
     * A revocation request.
     */
    static final class TokenRequest {
    }

    /**
     * The kind of token the caller says it revokes.
     */
    enum TokenHint {
        ACCESS_TOKEN, REFRESH_TOKEN
    }

    /**
     * What goes with the token revoked: that token alone, or every token of its approval.
     */
    enum RevokePolicy {
        TOKEN, APPROVAL
    }
}
