package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletResponse;

/**
 * Response headers by which a servlet tells the dispatcher something; the dispatcher acts on them
 * and does not send them.
 */
public enum InternalHeaders {
    /**
     * The URI of the resource that a request created or chose; the dispatcher sends it as the
     * {@code Location} header.
     */
    FORWARD("X-Internal-Forward");

    InternalHeaders(String text) {
        this.text = text;
    }

    /**
     * Sets the header on the response.
     */
    public void set(HttpServletResponse response, String value) {
        response.setHeader(text, value);
    }

    /**
     * Removes the header from the response.
     *
     * @return its value, or null if it was not set
     */
    public String remove(HttpServletResponse response) {
        String value = response.getHeader(text);

        response.setHeader(text, null);

        return value;
    }

    private final String text;
}
