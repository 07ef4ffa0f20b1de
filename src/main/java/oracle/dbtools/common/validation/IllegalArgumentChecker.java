package oracle.dbtools.common.validation;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public final class IllegalArgumentChecker {
    private IllegalArgumentChecker() {
    }

    /**
     * @throws IllegalArgumentException if a value is null
     */
    public static void ifNullThrowIAE(Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new IllegalArgumentException("Argument " + (i + 1) + " is null");
            }
        }
    }

    /**
     * @throws IllegalArgumentException if a value is null, or an empty text, collection or map
     */
    public static void ifNullOrEmptyThrowIAE(Object... values) {
        ifNullThrowIAE(values);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if ((value instanceof CharSequence && ((CharSequence)value).length() == 0) || (value instanceof Collection && ((Collection<?>)value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>)value).isEmpty())) {
                throw new IllegalArgumentException("Argument " + (i + 1) + " is empty");
            }
        }
    }

    /**
     * @throws IllegalArgumentException if the value is below min or above max
     */
    public static void ifOutsideBoundsThrowIAE(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(value + " is outside " + min + " to " + max);
        }
    }
}
