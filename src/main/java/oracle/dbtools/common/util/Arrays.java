package oracle.dbtools.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Array helpers.
 */
public final class Arrays {
    private Arrays() {
    }

    /**
     * @return the elements as a set, in their order
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... elements) {
        return new LinkedHashSet<>(List.of(elements));
    }
}
