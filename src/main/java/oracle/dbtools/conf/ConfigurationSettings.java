package oracle.dbtools.conf;

import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Sets the configured settings in a scope, by key: each value converted to the type that a
 * plug-in declares for it (text if none does), and the declared defaults of those not configured.
 * Secure settings are left to SensitiveCredentials.
 */
public final class ConfigurationSettings {
    public ConfigurationSettings(Log log, SecureConfiguration conf) {
        this.log = log;
        this.conf = conf;
    }

    /**
     * @param services the builder of the scope
     *
     * @return the builder
     */
    public Services.Builder inject(Services.Builder services) {
        Map<String,ConfigurationSetting> declared = services.settings();

        for (String key : conf.keys()) {
            if (!declared.containsKey(key)) {
                services.set(TypeQualifier.named(String.class, key), conf.get(key));
            }
        }
        for (Map.Entry<String,ConfigurationSetting> setting : declared.entrySet()) {
            String key = setting.getKey();
            Class<?> type = setting.getValue().type();
            Object value = setting.getValue().defaultValue();

            if (setting.getValue().isSecure()) {
                continue;
            }
            try {
                value = conf.get(key) == null ? value : ConfigurationSetting.convert(conf.get(key), type);
            }
            catch (IllegalArgumentException e) {
                log.warning("Setting " + key + " is ignored: " + e.getMessage());
            }
            services.set(TypeQualifier.named(type, key), value);
        }

        return services;
    }

    private final Log log;
    private final SecureConfiguration conf;
}
