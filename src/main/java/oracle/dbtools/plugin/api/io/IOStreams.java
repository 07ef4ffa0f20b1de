package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utilities, injected into plug-ins.
 */
public interface IOStreams {
    /**
     * Reads the rest of the stream as UTF-8 text.
     */
    String asString(InputStream in) throws IOException;
}
