/*
 * Carries what WebRequest.call received, the HTTP status code and the still unread body stream,
 * which the caller must read and close.
 */
package oracle.dbtools.web.client;

import java.io.InputStream;

/**
 * A response: its status and body.
 */
public final class WebResponse {
    WebResponse(int status, InputStream body) {
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public InputStream body() {
        return body;
    }

    private final int status;
    /**
     * Nothing in this class closes the stream.
     */
    private final InputStream body;
}
