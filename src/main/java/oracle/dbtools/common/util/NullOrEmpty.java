/*
 * Null counts as empty, for text and for iterables.
 */
package oracle.dbtools.common.util;

/**
 * Tests for null or empty values.
 */
public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean nullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean nullOrEmpty(Iterable<?> elements) {
        // Probes one element only, so the cost does not grow with size.
        return elements == null || !elements.iterator().hasNext();
    }
}
