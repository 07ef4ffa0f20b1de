/*
 * Starts the whole server on the shipped settings and checks routing over HTTP: a seeded project's
 * cycle check, and a dispatcher probe made of the nested @Provides classes. Probe records its
 * injected Connection in a static field so the test can see it closed after the request, Off is a
 * route kept disabled by an unset setting, and Stops records shutdown, which stop checks after the
 * server halts.
 */
package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Optional;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.TooManyRequestsException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Starts the server with the shipped conf/ (on a free port) and asks it over HTTP.
 */
class MainTest {

    @Provides
    @Dispatches(@PathTemplate(value = "/probe/:id", methods = {"PUT", "DELETE"}))
    public static class Probe extends HttpServlet {
        // Static so the test can check, after the response, that the per-request connection was
        // closed.
        static Connection used;
        private final transient Connection conn;
        private final transient PathTemplates templates;

        @Inject
        Probe(Connection conn, PathTemplates templates) {
            this.conn = conn;
            this.templates = templates;
        }

        @Override
        protected void doPut(HttpServletRequest req, HttpServletResponse resp) {
            used = conn;
            // The path's id and the query's v both come from the matched template's parameters, as
            // /probe/7?v=x turning into items/7?v=x shows.
            String id = templates.matchedTemplate(req).parameters().get("id");
            if (id.equals("busy")) {
                throw new TooManyRequestsException(null, Reason.reasons("busy", null));
            }
            resp.setStatus(201);
            // Set through the internal forward header; the client sees it as Location and never
            // sees the internal header itself.
            InternalHeaders.FORWARD.set(resp, "items/" + id + "?v=" + templates.matchedTemplate(req).parameters().get("v"));
        }
    }

    @Provides
    @Dispatches(@PathTemplate("/off"))
    @EnabledBy("probe.enabled")
    public static class Off extends HttpServlet {
    }

    @Provides
    public static class Stops implements ApplicationLifeCycle {
        /**
         * Static since the container builds the instance; checked in stop after server.stop().
         */
        static boolean stopped;

        @Override
        public void startup(ApplicationContext context) {
        }

        @Override
        public void shutdown(ApplicationContext context) {
            stopped = true;
        }
    }

    static Server server;
    static String base;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        server = TestServer.start(conf);
        base = TestServer.url(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        assertTrue(Stops.stopped);
    }

    @Test
    void checkCycleAnswersForTheSeededProject() throws Exception {
        String project = base + "/_/baas-panel/project/rel/demo-project/checkcycle";

        // The edge list a to b, b to c has no cycle and answers 200; a to b, b to a is a cycle and
        // answers 400.
        assertEquals(200, send("POST", project, "{\"data\":[[\"a\",\"b\"],[\"b\",\"c\"]]}").statusCode());
        assertEquals(400, send("POST", project, "{\"data\":[[\"a\",\"b\"],[\"b\",\"a\"]]}").statusCode());
        assertEquals(404, send("POST", project.replace("demo-project", "nobody"), "{\"data\":[]}").statusCode());
        assertEquals(405, send("GET", project, null).statusCode());
        assertEquals(404, send("POST", base + "/_/baas-panel/project/rel/demo-project", "{}").statusCode());
        // Replacing /demo/ swaps the schema alias in the URL for one with no pool, which is 404.
        assertEquals(404, send("POST", project.replace("/demo/", "/nopool/"), "{}").statusCode());
    }

    @Test
    void dispatcherKeepsMethodsFlagsErrorsForwardsAndClosesTheScope() throws Exception {
        HttpResponse<String> put = send("PUT", base + "/probe/7?v=x", "");

        assertEquals(201, put.statusCode());
        assertEquals(Optional.of("items/7?v=x"), put.headers().firstValue("Location"));
        assertEquals(Optional.empty(), put.headers().firstValue("X-Internal-Forward"));
        assertTrue(Probe.used.isClosed());
        // TooManyRequestsException maps to 429.
        assertEquals(429, send("PUT", base + "/probe/busy", "").statusCode());
        HttpResponse<String> post = send("POST", base + "/probe/7", "");
        // POST is not among the template's methods, so 405 with Allow listing DELETE, PUT in that
        // order rather than the declared PUT, DELETE.
        assertEquals(405, post.statusCode());
        assertEquals(Optional.of("DELETE, PUT"), post.headers().firstValue("Allow"));
        // Off is enabled by probe.enabled, which the settings do not set, so its route does not
        // exist.
        assertEquals(404, send("GET", base + "/off", null).statusCode());
    }
}
