package oracle.dbtools.http.dispatch;

/**
 * A score of a route that matched the path but not the method.
 */
public interface HasAllowedMethods {
    /**
     * @return the methods the route takes
     */
    Iterable<String> allowedMethods();
}
