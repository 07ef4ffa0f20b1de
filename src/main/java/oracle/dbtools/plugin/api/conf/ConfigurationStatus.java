package oracle.dbtools.plugin.api.conf;

/**
 * Whether a setting is documented.
 */
public enum ConfigurationStatus {
    UNDOCUMENTED
}
