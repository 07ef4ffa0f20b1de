package oracle.spatial.util.jsonproc;

import java.io.IOException;

/**
 * A value that cannot be written as JSON.
 */
public class JsonProcessingException extends IOException {
    public JsonProcessingException(String message) {
        super(message);
    }
}
