package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed, in the order its entries were added.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public final class ImmutableMap<K, V> extends AbstractMap<K,V> {
    private ImmutableMap(Map<K,V> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    @Override
    public Set<Map.Entry<K,V>> entrySet() {
        return entries.entrySet();
    }

    /**
     * Collects the entries of a map; a key added again replaces its value.
     */
    public static final class Builder<K, V> {
        Builder() {
        }

        public Builder<K,V> add(K key, V value) {
            entries.put(key, value);

            return this;
        }

        public ImmutableMap<K,V> build() {
            return new ImmutableMap<>(new LinkedHashMap<>(entries));
        }

        private final Map<K,V> entries = new LinkedHashMap<>();
    }

    private final Map<K,V> entries;
}
