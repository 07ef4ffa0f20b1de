package oracle.ml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The access log of the document-store API (setting mongo.access.log): one line per request, its
 * time and its request log, added to the file.
 */
public class MongoAccessLog {
    private static final Logger LOG = Logger.getLogger(MongoAccessLog.class.getName());

    private final Path file;

    public MongoAccessLog(Path file) {
        this.file = file;
    }

    /** Adds the request's line; a file that can't be written is logged, and the request goes on. */
    public synchronized void write(RequestLog request) {
        try {
            Files.writeString(file, Instant.now() + " " + request + System.lineSeparator(), StandardCharsets.UTF_8,
                              StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.warning(e.toString());
        }
    }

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
