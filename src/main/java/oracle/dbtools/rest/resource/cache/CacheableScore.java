package oracle.dbtools.rest.resource.cache;

/**
 * A score whose dispatch can be cached.
 */
public interface CacheableScore {
    /**
     * @return the key it is cached by
     */
    Object key();
}
