package oracle.dbtools.plugin.api.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that holds several values per key.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MultiMap<K, V> {
    public void add(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * @return the first value of the key, or null
     */
    public V get(K key) {
        List<V> values = map.get(key);

        return values == null ? null : values.get(0);
    }

    @Override
    public String toString() {
        return map.toString();
    }

    private final Map<K,List<V>> map = new LinkedHashMap<>();
}
