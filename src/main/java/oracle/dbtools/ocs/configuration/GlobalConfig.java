/*
 * Holds the global section's settings as plain fields read through getters. The class has no
 * setters and no constructor logic, so the values are filled in from outside it, and each field
 * stays null when its key is not set.
 */
package oracle.dbtools.ocs.configuration;

/**
 * The global section of the configuration document.
 */
public class GlobalConfig {
    private ConfigEnums.MetaDataSource metadataSource;
    /**
     * Boxed, so an unset port is null rather than zero.
     */
    private Integer httpPort;
    private Integer httpsPort;
    private CertificateBundle certificateBundle;
    private String documentRoot;
    /**
     * A time duration as text, such as "2m".
     */
    private String configRefreshInterval;
    private GlobalAdvancedProperties advancedProperties;

    public ConfigEnums.MetaDataSource getMetadataSource() {
        return metadataSource;
    }

    public Integer getHttpPort() {
        return httpPort;
    }

    public Integer getHttpsPort() {
        return httpsPort;
    }

    public CertificateBundle getCertificateBundle() {
        return certificateBundle;
    }

    public String getDocumentRoot() {
        return documentRoot;
    }

    public String getConfigRefreshInterval() {
        return configRefreshInterval;
    }

    public GlobalAdvancedProperties getAdvancedProperties() {
        return advancedProperties;
    }
}
