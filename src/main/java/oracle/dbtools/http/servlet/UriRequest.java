/*
 * Captures a request's reconstructed URL once, when it is created, and hands it back either as
 * text or as a URI.
 */
package oracle.dbtools.http.servlet;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Where a request was sent: its absolute URL, without the query.
 */
public final class UriRequest {
    private UriRequest(HttpServletRequest request) {
        this.location = request.getRequestURL().toString();
    }

    public static UriRequest uriRequest(HttpServletRequest request) {
        return new UriRequest(request);
    }

    public URI getURI() {
        // The URI is parsed on each call, and URI.create throws IllegalArgumentException if the
        // text is not a valid URI.
        return URI.create(location);
    }

    public String getAbsoluteLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location;
    }

    private final String location;
}
