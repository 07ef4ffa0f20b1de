package oracle.dbtools.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * A request, ready to be sent.
 */
public final class WebRequest {
    WebRequest(HttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Sends the request.
     *
     * @return the response, whose body the caller reads and closes
     * @throws java.net.ConnectException if the service refuses the connection
     * @throws IOException if the request fails otherwise
     */
    public WebResponse call() throws IOException {
        try {
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

            return new WebResponse(response.statusCode(), response.body());
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
    }

    private final HttpClient client;
    private final HttpRequest request;
}
