package oracle.dbtools.entrypoint;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the program as its README does, on a copy of the shipped conf/ in the given folder, with
 * free ports for HTTP and the wire-protocol listener; each extra line ({@code key=value}) is
 * appended to the settings, so it wins over the shipped value.
 */
public final class TestServer {

    private TestServer() {
    }

    public static Server start(Path conf, String... settings) throws Exception {
        Files.writeString(conf.resolve("settings.properties"), Files.readString(Path.of("conf/settings.properties"))
            + "\nstandalone.http.port=0\nmongo.port=0\n" + String.join("\n", settings) + "\n");
        return Main.start(conf);
    }

    /** The URL of the schema alias demo. */
    public static String url(Server server) {
        return "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/api/demo";
    }

    /**
     * Sends a request with a text body (none for null), and headers given as name, value pairs.
     */
    public static HttpResponse<String> send(String method, String uri, String body, String... headers) throws Exception {
        return send(method, uri, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body), HttpResponse.BodyHandlers.ofString(), headers);
    }

    public static <T> HttpResponse<T> send(String method, String uri, HttpRequest.BodyPublisher body, HttpResponse.BodyHandler<T> answer, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).method(method, body);

        return HttpClient.newHttpClient().send(headers.length == 0 ? request.build() : request.headers(headers).build(), answer);
    }

    /** The value of an Authorization header for the HTTP Basic credentials {@code name:password}. */
    public static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
