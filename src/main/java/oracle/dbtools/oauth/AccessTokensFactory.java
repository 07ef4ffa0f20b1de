/*
 * Issues fresh random tokens with the configured lifetimes. The access lifetime must be
 * configured, while the refresh lifetime is optional and may be null. Each token is drawn
 * separately, so an access token and a refresh token never share bytes.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Base64;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Issues tokens: 32 random bytes each, as URL-safe Base64, with the lifetimes of
 * {@link OAuthSettings}.
 */
@Provides
public class AccessTokensFactory {
    private final TimeDuration tokenLifetime;
    private final TimeDuration refreshLifetime;

    @Inject
    AccessTokensFactory(@Named(OAuthSettings.TOKEN_LIFETIME) TimeDuration tokenLifetime,
                        @Optional @Named(OAuthSettings.REFRESH_TOKEN_LIFETIME) TimeDuration refreshLifetime) {
        this.tokenLifetime = tokenLifetime;
        this.refreshLifetime = refreshLifetime;
    }

    AccessTokens accessTokenOnly(OAuthClient client) {
        // No refresh token and no refresh lifetime are given, so refreshToken() and
        // refreshDurationInSeconds() both answer null.
        return new AccessTokens(token(), null, tokenLifetime, null);
    }

    AccessTokens accessAndRefreshTokens(OAuthClient client) {
        // If no refresh lifetime is configured, a refresh token is still issued and is reported as
        // never expiring.
        return new AccessTokens(token(), token(), tokenLifetime, refreshLifetime);
    }

    private static String token() {
        byte[] bytes = new byte[32];
        SecureEntropy.getInstance().secureRandom().nextBytes(bytes);
        // 32 bytes become 43 characters without padding (256 bits / 6 = 42.67, rounded up), drawn
        // only from A-Z, a-z, 0-9, - and _, so a token never contains a dot.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
