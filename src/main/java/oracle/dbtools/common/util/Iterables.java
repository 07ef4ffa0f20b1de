package oracle.dbtools.common.util;

import java.util.Collection;

/**
 * Iterable helpers.
 */
public final class Iterables {
    private Iterables() {
    }

    /**
     * Adds every element of the iterable to the collection.
     */
    public static <T> void add(Collection<T> collection, Iterable<? extends T> elements) {
        for (T element : elements) {
            collection.add(element);
        }
    }
}
