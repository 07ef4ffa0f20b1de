package oracle.dbtools.http.errors;

import java.util.ArrayList;
import java.util.List;

/**
 * HTTP 405: the path is served, but not for the request's method.
 */
public class MethodNotAllowedException extends HttpResponseException {
    /**
     * @param allowedMethods the methods the path is served for, sent as the {@code Allow} header
     */
    public MethodNotAllowedException(Iterable<String> allowedMethods) {
        super(405, null, List.of());
        allowedMethods.forEach(this.allowedMethods::add);
    }

    public Iterable<String> allowedMethods() {
        return allowedMethods;
    }

    private static final long serialVersionUID = 1L;
    private final List<String> allowedMethods = new ArrayList<>();
}
