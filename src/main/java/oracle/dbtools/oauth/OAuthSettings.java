/*
 * Registers three OAuth configuration settings with the configuration framework: access-token
 * lifetime, refresh-token lifetime and whether the implicit grant is enabled. Each setting is
 * registered under its public key name through @Named. All three are marked undocumented.
 */
package oracle.dbtools.oauth;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;
import static oracle.dbtools.plugin.api.conf.ConfigurationStatus.UNDOCUMENTED;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Service providing access to configurable OAuth settings.
 */
@Provides
public abstract class OAuthSettings {
    /**
     * One hour, which is 3600 seconds, used as the default for TOKEN_LIFETIME.
     */
    public static final TimeDuration DEFAULT_TOKEN_LIFETIME = new TimeDuration(1L, TimeUnit.HOURS);
    public static final String IMPLICIT_GRANT_ENABLED = "security.oauth.implicitGrantEnabled";
    public static final String REFRESH_TOKEN_LIFETIME = "security.oauth.refreshLifetime";
    public static final String TOKEN_LIFETIME = "security.oauth.tokenLifetime";

    /**
     * A global setting of type TimeDuration with no default value, so it has no value unless it is
     * configured.
     */
    @Named(REFRESH_TOKEN_LIFETIME)
    private static final ConfigurationSetting _REFRESH_TOKEN_LIFETIME = setting()
    .global(true).type(TimeDuration.class) // no default lifetime
    .status(UNDOCUMENTED)
    .build();

    /**
     * A boolean setting that defaults to false. It is not global and is built with override
     * enabled.
     */
    @Named(IMPLICIT_GRANT_ENABLED)
    private static final ConfigurationSetting _IMPLICIT_GRANT_ENABLED
        = setting(false).modify().global(false).override(true).status(UNDOCUMENTED).build();

    /**
     * A global TimeDuration setting that falls back to DEFAULT_TOKEN_LIFETIME when it is not
     * configured.
     */
    @Named(TOKEN_LIFETIME)
    private static final ConfigurationSetting _TOKEN_LIFETIME = setting()
    .global(true).type(TimeDuration.class)
    .defaultValue(DEFAULT_TOKEN_LIFETIME)
    .status(UNDOCUMENTED)
    .build();
}
