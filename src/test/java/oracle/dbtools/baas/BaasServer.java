package oracle.dbtools.baas;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.TestServer;

/**
 * Starts the server with the shipped conf/ (on a free port) for the tests of the BAAS servlets;
 * {@link #root} is the URL of the schema alias demo, {@link #base} the seeded project's under
 * /_/baas-services/idm/onprem/.
 */
abstract class BaasServer {
    static Server server;
    static String root;
    static String base;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        server = TestServer.start(conf);
        root = TestServer.url(server);
        base = root + "/_/baas-services/idm/onprem/demo-project";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }
}
