package oracle.dbtools.plugin.api.di;

/**
 * The instances found for one type.
 *
 * @param <T> the type
 */
public interface InstanceProvider<T> extends Iterable<T> {
    boolean isAvailable();

    boolean hasMultiple();

    /**
     * @return the first instance
     * @throws RuntimeException if there is none
     */
    T get();

    /**
     * @return the first instance, or null if there is none
     */
    T getOrNull();
}
