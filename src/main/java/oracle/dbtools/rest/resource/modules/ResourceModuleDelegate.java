package oracle.dbtools.rest.resource.modules;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Answers the requests that its resource modules define.
 */
public interface ResourceModuleDelegate {
    /**
     * Answers the request if a handler of its modules matches its path and method.
     *
     * @return whether it answered the request
     *
     * @throws IOException if the answer cannot be written
     */
    boolean service(ServletRequest request, ServletResponse response) throws IOException;
}
