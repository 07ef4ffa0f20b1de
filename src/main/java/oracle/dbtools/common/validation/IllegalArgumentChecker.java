package oracle.dbtools.common.validation;

/**
 * Checks of arguments that throw {@link IllegalArgumentException} when one fails.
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
     * @throws IllegalArgumentException if a value is null, or is text that is empty
     */
    public static void ifNullOrEmptyThrowIAE(Object... values) {
        ifNullThrowIAE(values);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof CharSequence && ((CharSequence)values[i]).length() == 0) {
                throw new IllegalArgumentException("Argument " + (i + 1) + " is empty");
            }
        }
    }

    /**
     * @throws IllegalArgumentException if the value is less than min or greater than max
     */
    public static void ifOutsideBoundsThrowIAE(int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(value + " is outside " + min + " to " + max);
        }
    }
}
