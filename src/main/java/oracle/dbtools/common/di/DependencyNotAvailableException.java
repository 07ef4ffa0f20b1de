package oracle.dbtools.common.di;

/**
 * Thrown when nothing in a scope provides a required dependency.
 */
public class DependencyNotAvailableException extends RuntimeException {
    DependencyNotAvailableException(String message) {
        super(message);
    }

    /**
     * @param type the type that is not available
     *
     * @return the exception, for the caller to throw
     */
    public static DependencyNotAvailableException notAvailable(Class<?> type) {
        return new DependencyNotAvailableException(type.getName() + " is not available");
    }

    private static final long serialVersionUID = 1L;
}
