package oracle.dbtools.conf;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Where the settings come from: a configuration folder whose {@code settings.properties} holds the
 * global settings, with overrides set on top.
 */
public final class ConfigurationContext {
    /**
     * Where the configuration is kept.
     */
    public enum ConfigurationState {
        /** fetched from a configuration service, by URI */
        REMOTE,
        /** fetched from a cloud configuration service */
        OCI,
        /** an older layout of the configuration folder */
        LEGACY,
        /** a configuration folder, or none */
        LOCAL
    }

    /**
     * The embed property, or servlet context parameter, naming the configuration folder.
     */
    public static final String CONF_FOLDER = "conf-folder";

    /**
     * The file of the folder that holds the global settings.
     */
    public static final String SETTINGS_FILE = "settings.properties";

    private ConfigurationContext(Builder builder) {
        this.state = builder.state;
        this.folder = builder.folder;
        this.wallet = builder.wallet;
        this.overrides = new LinkedHashMap<>(builder.overrides);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a builder holding this context
     */
    public Builder modify() {
        Builder builder = new Builder().wallet(wallet);
        builder.state = state;
        builder.folder = folder;
        builder.overrides.putAll(overrides);

        return builder;
    }

    /**
     * @return the folder's settings, with the overrides
     *
     * @throws IOException if the settings file cannot be read
     */
    public SecureConfiguration globalSettings() throws IOException {
        Map<String,String> values = new LinkedHashMap<>();

        if (folder != null) {
            Properties properties = new Properties();

            try (Reader reader = Files.newBufferedReader(folder.resolve(SETTINGS_FILE), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key)));
        }
        values.putAll(overrides);

        return new ConfigurationMap(values);
    }

    public ConfigurationState state() {
        return state;
    }

    public boolean isLegacy() {
        return state == ConfigurationState.LEGACY;
    }

    /**
     * @return the configuration folder, or null
     */
    public Path folder() {
        return folder;
    }

    /**
     * @return the configuration's URI when REMOTE, else null
     */
    public URI uri() {
        return null;
    }

    /**
     * @return the wallet, or null
     */
    public Wallet wallet() {
        return wallet;
    }

    public Log log() {
        return FallbackLog.log();
    }

    /**
     * Builds a ConfigurationContext.
     */
    public static final class Builder {
        public Builder wallet(Wallet wallet) {
            this.wallet = wallet;

            return this;
        }

        /**
         * Uses the configuration folder that the properties, or else the servlet context's
         * parameters, name under {@link ConfigurationContext#CONF_FOLDER}; without one there are no
         * settings but the overrides.
         */
        public Builder using(ServletContext context, Properties properties) {
            String named = properties.getProperty(CONF_FOLDER, context.getInitParameter(CONF_FOLDER));

            this.state = ConfigurationState.LOCAL;
            this.folder = named == null ? null : Paths.get(named);

            return this;
        }

        /**
         * Sets a setting's value over the folder's.
         */
        public Builder override(String key, TextImpl value) {
            overrides.put(key, value.toString());

            return this;
        }

        public ConfigurationContext build() {
            return new ConfigurationContext(this);
        }

        private ConfigurationState state = ConfigurationState.LOCAL;
        private Path folder;
        private Wallet wallet;
        private final Map<String,String> overrides = new LinkedHashMap<>();
    }

    private final ConfigurationState state;
    private final Path folder;
    private final Wallet wallet;
    private final Map<String,String> overrides;
}
