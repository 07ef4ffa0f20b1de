package oracle.dbtools.common;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Binds the secure settings.
 */
public final class SensitiveCredentials {
    private SensitiveCredentials() {
    }

    /**
     * Sets each configured value of a setting declared secure as a {@link TextSecret} under its
     * key, read from the builder's {@link ConfigurationContext}.
     *
     * @param services the builder
     */
    public static void discoverSecretSettings(Services.Builder services) {
        ConfigurationContext context = services.select(ConfigurationContext.class).getOrNull();

        if (context == null) {
            return;
        }
        try {
            SecureConfiguration conf = context.globalSettings();

            for (Map.Entry<String,ConfigurationSetting> setting : services.settings().entrySet()) {
                String value = conf.get(setting.getKey());

                if (setting.getValue().isSecure() && value != null) {
                    services.set(TypeQualifier.named(TextSecret.class, setting.getKey()), new TextSecret(value));
                }
            }
        }
        catch (IOException e) {
            context.log().warning(e);
        }
    }
}
