package oracle.dbtools.ocs.configuration;

/**
 * Represents advanced properties for pool configuration in the OCS system.
 * Extends the BaseAdvancedProperties class to inherit common advanced properties.
 */
@SuppressWarnings({"unused"})
public class PoolAdvancedProperties extends BaseAdvancedProperties {
    // Inherits advanced properties from BaseAdvancedProperties.
}
