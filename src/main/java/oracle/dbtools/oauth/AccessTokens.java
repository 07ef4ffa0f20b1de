package oracle.dbtools.oauth;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * The tokens issued at once: an access token, and maybe a refresh token, with their lifetimes.
 */
class AccessTokens {
    /**
     * The kinds of token by which a session is found.
     */
    enum TokenType {
        ACCESS, REFRESH, AUTH_CODE
    }

    private final String accessToken;
    private final String refreshToken;
    private final TimeDuration accessLifetime;
    private final TimeDuration refreshLifetime;

    AccessTokens(String accessToken, String refreshToken, TimeDuration accessLifetime, TimeDuration refreshLifetime) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessLifetime = accessLifetime;
        this.refreshLifetime = refreshLifetime;
    }

    String accessToken() {
        return accessToken;
    }

    /**
     * @return the refresh token, or null if none was issued
     */
    String refreshToken() {
        return refreshToken;
    }

    long accessDurationInSeconds() {
        return accessLifetime.duration() / 1000;
    }

    /**
     * @return how long the refresh token lasts, or null if it does not expire
     */
    Long refreshDurationInSeconds() {
        return refreshLifetime == null || !refreshLifetime.enabled() ? null : refreshLifetime.duration() / 1000;
    }
}
