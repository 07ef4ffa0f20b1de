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

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.OrdsConfigurationFactory;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Where the settings come from: a configuration folder whose {@code settings.properties} holds the
 * global settings, then, in the REMOTE state, the global settings of the configuration document at
 * its URI (which stands in for a configuration service), with overrides set on top.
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
     * The embed property naming the URI of the configuration document: the state is then REMOTE.
     */
    public static final String CONF_URI = "conf-uri";

    /**
     * The file of the folder that holds the global settings.
     */
    public static final String SETTINGS_FILE = "settings.properties";

    private ConfigurationContext(Builder builder) {
        this.state = builder.state;
        this.folder = builder.folder;
        this.uri = builder.uri;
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
        builder.uri = uri;
        builder.overrides.putAll(overrides);

        return builder;
    }

    /**
     * @return the folder's settings, the document's global settings over them, then the overrides
     *
     * @throws IOException if the settings file or the document cannot be read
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
        if (uri != null) {
            OrdsConfig instance = (OrdsConfig)OrdsConfigurationFactory.createOrdsConfiguration(Files.readString(Paths.get(uri)), false).getConfig();

            values.putAll(settings(instance == null ? null : instance.getGlobal()));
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
        return uri;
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
     * @return the settings of a document's global section: its HTTP port and its advanced
     *         properties, by their keys
     */
    private static Map<String,String> settings(GlobalConfig global) {
        Map<String,String> values = new LinkedHashMap<>();

        if (global != null && global.getHttpPort() != null) {
            values.put("standalone.http.port", global.getHttpPort().toString());
        }
        if (global != null && global.getAdvancedProperties() != null) {
            new ObjectMapper().convertValue(global.getAdvancedProperties(), Map.class).forEach((key, value) -> {
                if (value != null) {
                    values.put(key.toString(), value.toString());
                }
            });
        }

        return values;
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
         * settings but the overrides. The state is REMOTE when they name a configuration document
         * under {@link ConfigurationContext#CONF_URI}, else LOCAL.
         */
        public Builder using(ServletContext context, Properties properties) {
            String named = properties.getProperty(CONF_FOLDER, context.getInitParameter(CONF_FOLDER));
            String document = properties.getProperty(CONF_URI, context.getInitParameter(CONF_URI));

            this.state = document == null ? ConfigurationState.LOCAL : ConfigurationState.REMOTE;
            this.folder = named == null ? null : Paths.get(named);
            this.uri = document == null ? null : URI.create(document);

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
        private URI uri;
        private Wallet wallet;
        private final Map<String,String> overrides = new LinkedHashMap<>();
    }

    private final ConfigurationState state;
    private final Path folder;
    private final URI uri;
    private final Wallet wallet;
    private final Map<String,String> overrides;
}
