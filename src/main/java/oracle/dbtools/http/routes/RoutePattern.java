package oracle.dbtools.http.routes;

/**
 * A route's path, whose {@code :name} segments match any one segment.
 */
public record RoutePattern(String pattern) {
    /**
     * @param path a path, without its leading slash
     * @return whether the path matches
     */
    public boolean matches(String path) {
        String[] parts = pattern.split("/", -1);
        String[] segments = path.split("/", -1);
        if (parts.length != segments.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!(parts[i].startsWith(":") && !segments[i].isEmpty()) && !parts[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }
}
