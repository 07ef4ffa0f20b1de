package oracle.dbtools.entrypoint;

import java.nio.file.Files;
import java.nio.file.Path;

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
}
