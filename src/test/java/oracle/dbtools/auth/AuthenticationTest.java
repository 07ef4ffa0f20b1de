/*
 * Starts an embedded server over a temporary conf directory holding the shipped credentials file
 * plus single-sign-on settings, then sends HTTP requests to one servlet bound to two templates and
 * checks status, challenge header and body. /whoami needs demo.privilege over Basic
 * authentication; /me carries only the class-level Authenticated privilege and serves the
 * header-based sign-on. One server is shared by all tests and stopped once after them.
 */
package oracle.dbtools.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.TestServer;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

/**
 * The dispatcher's authentication of protected templates, through the Authenticators of the
 * shipped conf/: its users file and its OAuth clients.
 */
class AuthenticationTest {

    @Provides
    @Dispatches({@PathTemplate(value = "/whoami", methods = "GET", requiresPrivilege = "demo.privilege", authSchemes = HTTPAuthenticationScheme.BASIC),
        @PathTemplate(value = "/me", methods = "GET")})
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
    public static class WhoAmI extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Prints the user and whether it holds the Demo User role, e.g. "demo true" for the
            // credentials-file user and "alice false" for the sign-on principal.
            resp.getWriter().print(req.getRemoteUser() + " " + req.isUserInRole("Demo User"));
        }
    }

    static Server server;
    static String base;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        Files.copy(Path.of("conf/credentials"), conf.resolve("credentials"));
        // The extra settings name the header carrying the principal, the header carrying the user
        // mapping, and the sign-on redirect.
        server = TestServer.start(conf, "security.sso.principalHeader=X-Principal", "security.sso.usersHeader=X-Users", "security.sso.redirect=/login");
        base = TestServer.url(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void protectedTemplateWantsAPrincipalHoldingItsPrivilege() throws Exception {
        HttpResponse<String> anonymous = get(null);
        assertEquals(401, anonymous.statusCode());
        assertEquals(Optional.of("Basic realm=\"/api\""), anonymous.headers().firstValue("WWW-Authenticate"));
        HttpResponse<String> user = get("demo:demo-password");
        assertEquals(200, user.statusCode());
        assertEquals("demo true", user.body());
        // A wrong password stays unauthenticated, so it gets 401, not the 403 of an authenticated
        // caller that lacks the privilege.
        assertEquals(401, get("demo:wrong").statusCode());
        // a valid client, but not in the role of demo.privilege
        assertEquals(403, get("demo-client:demo-secret").statusCode());
    }

    @Test
    void singleSignOnHeadersOfTheMappedSchemaAuthenticate() throws Exception {
        // X-Users must name the mapped schema; the same principal under SCHEMA:other is rejected
        // with 401.
        HttpResponse<String> sso = send("GET", base + "/me", null, "X-Users", "SCHEMA:demo", "X-Principal", "alice");
        assertEquals(200, sso.statusCode());
        assertEquals("alice false", sso.body());
        assertEquals(401, send("GET", base + "/me", null, "X-Users", "SCHEMA:other", "X-Principal", "alice").statusCode());
        // Unlike the Basic template, an anonymous request to /me gets no WWW-Authenticate
        // challenge.
        assertEquals(Optional.empty(), send("GET", base + "/me", null).headers().firstValue("WWW-Authenticate"));
    }

    static HttpResponse<String> get(String credentials) throws Exception {
        // The Authorization header is sent only when credentials are given; extra arguments go as
        // alternating header names and values, as in the sign-on test.
        return send("GET", base + "/whoami", null, credentials == null ? new String[0] : new String[] {"Authorization", TestServer.basic(credentials)});
    }
}
