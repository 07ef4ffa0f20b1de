package oracle.dbtools.common;

import java.util.Set;

/**
 * Configured settings: text values by key.
 */
public interface SecureConfiguration {
    /**
     * @return the value of the key, or null
     */
    String get(String key);

    /**
     * @return the configured keys
     */
    Set<String> keys();
}
