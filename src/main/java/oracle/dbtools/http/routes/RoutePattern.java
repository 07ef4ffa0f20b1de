package oracle.dbtools.http.routes;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A route's path, whose {@code :name} segments match any one segment.
 */
public record RoutePattern(String pattern) {
    /**
     * @param path a path, without its leading slash
     * @return the values of the {@code :name} segments in the path, URL-decoded ({@code +} is
     *         itself), or null if the path does not match
     */
    public Map<String,String> parameters(String path) {
        String[] parts = pattern.split("/", -1);
        String[] segments = path.split("/", -1);
        Map<String,String> values = new HashMap<>();
        if (parts.length != segments.length) {
            return null;
        }
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith(":") && !segments[i].isEmpty()) {
                try {
                    values.put(parts[i].substring(1), URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8));
                }
                catch (IllegalArgumentException e) {
                    return null;
                }
            }
            else if (!parts[i].equals(segments[i])) {
                return null;
            }
        }
        return values;
    }
}
