/*
 * Declares settings as private static fields of a @Provides class. Each field's @Named value is
 * the setting's key, and each is built through ConfigurationSetting's builder with the
 * UNDOCUMENTED status. The first seven fields pass a value to setting() and call modify() before
 * setting the status. The last seven, the allowed JWKS URLs and the JWT profile settings, pass no
 * value and skip modify().
 */
package oracle.dbtools.conf;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;
import static oracle.dbtools.plugin.api.conf.ConfigurationStatus.UNDOCUMENTED;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Settings that plug-ins read and that no plug-in declares.
 */
@Provides
public abstract class PluginSettings {
    /**
     * The largest APEX application archive accepted for import, in megabytes.
     */
    @Named("apex.import.zip.maxSizeMegaByte")
    private static final ConfigurationSetting _APEX_IMPORT_ZIP_MAX_SIZE = setting(100).modify().status(UNDOCUMENTED).build();

    /**
     * Switches the database API servlets on.
     */
    @Named("database.api.enabled")
    private static final ConfigurationSetting _DATABASE_API_ENABLED = setting(false).modify().status(UNDOCUMENTED).build();

    /**
     * How far a JWT's times may lie off the server's clock; none by default.
     */
    @Named("security.jwt.allowed.skew")
    private static final ConfigurationSetting _JWT_ALLOWED_SKEW = setting(TimeDuration.disabled()).modify().status(UNDOCUMENTED).build();

    /**
     * The greatest age of a JWT; no limit by default.
     */
    @Named("security.jwt.allowed.age")
    private static final ConfigurationSetting _JWT_ALLOWED_AGE = setting(TimeDuration.disabled()).modify().status(UNDOCUMENTED).build();

    /**
     * The most bytes read of a JWK set.
     */
    @Named("security.jwks.size")
    private static final ConfigurationSetting _JWKS_SIZE = setting(102400).modify().status(UNDOCUMENTED).build();

    /**
     * Limits the wait to connect when a JWK set is fetched; five seconds is the duration given to
     * setting().
     */
    @Named("security.jwks.connection.timeout")
    private static final ConfigurationSetting _JWKS_CONNECTION_TIMEOUT = setting(new TimeDuration(5, TimeUnit.SECONDS)).modify().status(UNDOCUMENTED).build();

    /**
     * Limits the wait for data while a JWK set is read, also five seconds as given to setting().
     */
    @Named("security.jwks.read.timeout")
    private static final ConfigurationSetting _JWKS_READ_TIMEOUT = setting(new TimeDuration(5, TimeUnit.SECONDS)).modify().status(UNDOCUMENTED).build();

    /**
     * From here to the end each setting is built from setting() with no value, so no default
     * appears in this class; this key holds the JWKS URLs that may be used.
     */
    @Named("security.jwks.allowed.urls")
    private static final ConfigurationSetting _JWKS_ALLOWED_URLS = setting().status(UNDOCUMENTED).build();

    @Named("security.jwt.profile.allowed.scopes")
    private static final ConfigurationSetting _JWT_PROFILE_ALLOWED_SCOPES = setting().status(UNDOCUMENTED).build();

    @Named("security.jwt.profile.allowed.roles")
    private static final ConfigurationSetting _JWT_PROFILE_ALLOWED_ROLES = setting().status(UNDOCUMENTED).build();

    @Named("security.jwt.profile.role.claim.name")
    private static final ConfigurationSetting _JWT_PROFILE_ROLE_CLAIM_NAME = setting().status(UNDOCUMENTED).build();

    @Named("security.jwt.profile.audience")
    private static final ConfigurationSetting _JWT_PROFILE_AUDIENCE = setting().status(UNDOCUMENTED).build();

    @Named("security.jwt.profile.issuer")
    private static final ConfigurationSetting _JWT_PROFILE_ISSUER = setting().status(UNDOCUMENTED).build();

    @Named("security.jwt.profile.jwk.url")
    private static final ConfigurationSetting _JWT_PROFILE_JWK_URL = setting().status(UNDOCUMENTED).build();
}
