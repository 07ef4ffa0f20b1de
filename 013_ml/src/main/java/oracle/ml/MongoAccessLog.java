package oracle.ml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The access log of the document-store API (setting mongo.access.log): one line per request.
 */
public class MongoAccessLog {

    /**
     * The attributes of one request, in the order they were set, as its access log line shows
     * them: name=value separated by spaces.
     */
    public static class RequestLog {
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        public RequestLog put(String name, Object value) {
            attributes.put(name, value);
            return this;
        }

        public void write(String name, String value) {
            attributes.put(name, value);
        }

        @Override
        public String toString() {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(attribute.getKey()).append('=').append(attribute.getValue());
            }
            return line.toString();
        }
    }
}
