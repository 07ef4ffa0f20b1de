package oracle.dbtools.common.immutables;

import java.util.List;

/**
 * Makes collections that cannot be changed.
 */
public final class Immutables {
    private Immutables() {
    }

    public static Lists lists() {
        return LISTS;
    }

    /**
     * @param <K> the key type
     * @param <V> the value type
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Maps<K,V> maps() {
        return (Maps<K,V>)MAPS;
    }

    public static final class Lists {
        private Lists() {
        }

        /**
         * @return the elements as a list that cannot be changed
         */
        @SafeVarargs
        public final <T> List<T> list(T... elements) {
            return List.of(elements);
        }
    }

    /**
     * @param <K> the key type
     * @param <V> the value type
     */
    public static final class Maps<K, V> {
        private Maps() {
        }

        /**
         * @return a builder of a map whose keys and values are of these types or narrower ones
         */
        public <K2 extends K, V2 extends V> ImmutableMap.Builder<K2,V2> builder() {
            return new ImmutableMap.Builder<>();
        }
    }

    private static final Lists LISTS = new Lists();
    private static final Maps<?,?> MAPS = new Maps<>();
}
