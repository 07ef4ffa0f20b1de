package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resource of the program, such as a template on the class path.
 */
public interface Resource {
    /**
     * @return the resource's content, opened anew on each call
     *
     * @throws IOException if the resource does not exist or cannot be read
     */
    InputStream inputStream() throws IOException;
}
