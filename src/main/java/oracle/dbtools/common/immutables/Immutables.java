package oracle.dbtools.common.immutables;

import java.util.List;

/**
 * Unmodifiable collections.
 */
public final class Immutables {
    private Immutables() {
    }

    public static Lists lists() {
        return LISTS;
    }

    public static <K, V> Maps<K, V> maps() {
        return new Maps<>();
    }

    /**
     * Makes unmodifiable lists.
     */
    public static final class Lists {
        private Lists() {
        }

        @SafeVarargs
        public final <T> List<T> list(T... elements) {
            return List.of(elements);
        }
    }

    /**
     * Makes unmodifiable maps.
     */
    public static final class Maps<K, V> {
        private Maps() {
        }

        public <K2 extends K, V2 extends V> ImmutableMap.Builder<K2, V2> builder() {
            return new ImmutableMap.Builder<>();
        }
    }

    private static final Lists LISTS = new Lists();
}
