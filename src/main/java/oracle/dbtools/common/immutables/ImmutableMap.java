package oracle.dbtools.common.immutables;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An unmodifiable map, in the order its entries were added.
 */
public final class ImmutableMap {
    private ImmutableMap() {
    }

    /**
     * Collects the entries of a map.
     */
    public static final class Builder<K, V> {
        Builder() {
        }

        public Builder<K, V> add(K key, V value) {
            entries.put(key, value);

            return this;
        }

        public Map<K, V> build() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }

        private final Map<K, V> entries = new LinkedHashMap<>();
    }
}
