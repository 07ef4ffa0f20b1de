package oracle.dbtools.common.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * The segments of a request's path below its context path.
 */
public final class RequestPathSegments {
    private RequestPathSegments() {
    }

    /**
     * @return the first segment of the path below the context path, as sent (not decoded), or null
     *         if there is none
     */
    public static String firstSegment(ServletRequest request) {
        if (!(request instanceof HttpServletRequest)) {
            return null;
        }
        HttpServletRequest http = (HttpServletRequest)request;
        String path = http.getRequestURI().substring(http.getContextPath().length());
        int end = path.indexOf('/', 1);
        String segment = end < 0 ? path.substring(Math.min(1, path.length())) : path.substring(1, end);

        return segment.isEmpty() ? null : segment;
    }
}
