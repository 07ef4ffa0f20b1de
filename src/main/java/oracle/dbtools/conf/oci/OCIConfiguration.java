package oracle.dbtools.conf.oci;

import oracle.dbtools.ocs.configuration.OrdsConfig;

/**
 * The configuration of an instance whose settings come from a configuration document
 * (OrdsConfigurationFactory reads it), not from a configuration folder.
 */
public final class OCIConfiguration {
    public OCIConfiguration(OrdsConfig instance) {
        this.instance = instance;
    }

    /**
     * @return the instance's configuration document
     */
    public OrdsConfig getInstanceConfiguration() {
        return instance;
    }

    private final OrdsConfig instance;
}
