/*
 * Wraps a request so that a replacement body, when one was set, is what getInputStream and
 * getReader read, and so that the removed header names go unseen. The removed names are matched
 * without regard to case, since the builder collects them in a case-insensitive set. Every header
 * lookup goes through getHeader, so getHeaders and getHeaderNames hide exactly the names that
 * getHeader answers null for. With a replacement body the content length is reported as unknown
 * and Content-Length is hidden, because the wrapped request's length no longer describes the body.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request made by {@link HttpRequests}: another request, with its own body in place of that
 * request's, if it was given one, and without the headers it was built without.
 */
public final class ImmutableHttpServletRequest extends HttpServletRequestWrapper {
    private final InputStream body;
    private final Set<String> removed;

    ImmutableHttpServletRequest(HttpServletRequest request, InputStream body, Set<String> removed) {
        super(request);
        this.body = body;
        this.removed = removed;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Without a replacement body, reading falls through to the wrapped request's own stream.
        if (body == null) {
            return super.getInputStream();
        }
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return body.read();
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return body.read(bytes, offset, length);
            }

            @Override
            public boolean isFinished() {
                try {
                    // Counts as finished once the body has no bytes available without blocking; if
                    // available() fails, it also counts as finished.
                    return body.available() == 0;
                }
                catch (IOException e) {
                    return true;
                }
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener listener) {
                // Only blocking reads are supported, so registering an asynchronous listener is
                // refused.
                throw new IllegalStateException("Blocking input only");
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        // A replacement body is decoded with the request's declared encoding, or UTF-8 when none
        // is declared; each call wraps the same body in a new stream.
        return body == null ? super.getReader()
            : new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? StandardCharsets.UTF_8.name() : encoding));
    }

    @Override
    public int getContentLength() {
        // -1 means the length is unknown, since the replacement body's size is not tracked.
        return body == null ? super.getContentLength() : -1;
    }

    @Override
    public long getContentLengthLong() {
        return body == null ? super.getContentLengthLong() : -1;
    }

    @Override
    public String getHeader(String name) {
        // With a replacement body, Content-Length is hidden as well, so that it agrees with
        // getContentLength answering -1.
        return removed.contains(name) || (body != null && name.equalsIgnoreCase("Content-Length")) ? null : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // Because this goes through getHeader, a hidden name yields an empty enumeration instead
        // of the wrapped request's values.
        return getHeader(name) == null ? Collections.emptyEnumeration() : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        List<String> names = Collections.list(super.getHeaderNames());
        // Drops each name that getHeader hides, so the listed names agree with what getHeader and
        // getHeaders return.
        names.removeIf(name -> getHeader(name) == null);
        return Collections.enumeration(names);
    }
}
