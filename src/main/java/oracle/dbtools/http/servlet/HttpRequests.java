package oracle.dbtools.http.servlet;

import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes a changed copy of a request, to hand on in its place.
 */
@Provides
public class HttpRequests {
    /**
     * @param request an HTTP request
     *
     * @return a builder of the request with the changes made on it
     */
    public Builder modify(ServletRequest request) {
        return new Builder((HttpServletRequest)request);
    }

    public static final class Builder {
        private final HttpServletRequest request;
        private final Set<String> removed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        private InputStream body;

        private Builder(HttpServletRequest request) {
            this.request = request;
        }

        /**
         * @param body the request's body in place of its own
         */
        public Builder body(InputStream body) {
            this.body = body;
            return this;
        }

        /**
         * @param headers headers the request goes without
         */
        public Builder removeHeaders(HttpHeader... headers) {
            for (HttpHeader header : headers) {
                removed.add(header.text());
            }
            return this;
        }

        public ImmutableHttpServletRequest build() {
            return new ImmutableHttpServletRequest(request, body, removed);
        }
    }
}
