package oracle.dbtools.web.client;

import java.net.URI;

/**
 * Makes the clients of web services.
 */
public final class WebClients {
    private WebClients() {
    }

    public static WebClients getInstance() {
        return INSTANCE;
    }

    /**
     * @param base the service's address
     * @return a client of the service
     */
    public WebClient client(URI base) {
        return new WebClient(base);
    }

    private static final WebClients INSTANCE = new WebClients();
}
