/*
 * Holds settings as an unmodifiable copy of a key-to-text map and answers get and keys from that
 * copy. empty() hands out one shared instance that has no settings.
 */
package oracle.dbtools.conf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Settings held in a map.
 */
public final class ConfigurationMap implements SecureConfiguration {
    ConfigurationMap(Map<String,String> values) {
        // The map is copied before it is wrapped, so later changes to the caller's map never show
        // here, and keys() iterates in the order the given map iterated.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * @return settings with no values
     */
    public static ConfigurationMap empty() {
        return EMPTY;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public Set<String> keys() {
        return values.keySet();
    }

    private static final ConfigurationMap EMPTY = new ConfigurationMap(Map.of());

    private final Map<String,String> values;
}
