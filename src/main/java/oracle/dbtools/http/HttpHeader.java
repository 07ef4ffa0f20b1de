package oracle.dbtools.http;

/**
 * HTTP header names.
 */
public enum HttpHeader {
    ALLOW("Allow"),
    AUTHORIZATION("Authorization"),
    CACHE_CONTROL("Cache-Control"),
    COOKIE("Cookie"),
    LOCATION("Location");

    HttpHeader(String text) {
        this.text = text;
    }

    /**
     * @return the header's name as sent
     */
    public String text() {
        return text;
    }

    private final String text;
}
