/*
 * Runs the server over a copy of the shipped credentials file with an extra user guest, and calls
 * the token endpoint with HTTP Basic client credentials and form bodies. WhoAmI answers two routes
 * guarded by different privileges with the authenticated user's name, so bearer tokens can be
 * checked for who they authenticate and what they open. Some tests also change sessions straight
 * in the database through JDBC to create a code or expire a token. assertError, json, post and
 * bearer wrap the shared checks and requests.
 */
package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Optional;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.credentials.FileCredentialsStore;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.entrypoint.TestServer;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The token endpoint (J1-J5) of the shipped conf/, over HTTP: its clients demo-client and demo-web,
 * its user demo and its authorization code demo-code; and the access tokens it issues, as bearer
 * tokens.
 */
class OAuthTokenEndpointTest {

    /**
     * The /token/client route needs the client-app privilege and /token/user needs demo.privilege;
     * both print getRemoteUser, the principal the bearer token stands for.
     */
    @Provides
    @Dispatches({@PathTemplate(value = "/token/client", methods = "GET", requiresPrivilege = OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE),
        @PathTemplate(value = "/token/user", methods = "GET", requiresPrivilege = "demo.privilege")})
    public static class WhoAmI extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(req.getRemoteUser());
        }
    }

    static Server server;
    static String token;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        // guest is added to the copy before the server starts, so the running server sees it.
        Files.copy(Path.of("conf/credentials"), conf.resolve("credentials"));
        FileCredentialsStore.realm("users", conf.resolve("credentials")).createUser("guest", new TextSecret("guest-password"));
        server = TestServer.start(conf);
        token = TestServer.url(server) + "/oauth/token";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void clientCredentialsGrant() throws Exception {
        // Issued tokens are not cached, last 3600 seconds and come without a refresh token for
        // this grant.
        HttpResponse<String> first = post("demo-client:demo-secret", "grant_type=client_credentials");
        JsonObject json = json(first);

        assertEquals(200, first.statusCode());
        assertEquals(Optional.of("no-cache, no-store, max-age=0"), first.headers().firstValue("Cache-Control"));
        assertEquals("bearer", json.getString("token_type"));
        assertEquals(3600, json.getInt("expires_in"));
        assertTrue(json.getString("access_token").length() > 40 && !json.containsKey("refresh_token"));
        // A second grant for the same client also succeeds.
        assertEquals(200, post("demo-client:demo-secret", "grant_type=client_credentials").statusCode());
        // No credentials or a wrong secret is 401; a user's valid credentials are 403, demo-web
        // may not use this grant, and a form without grant_type is invalid_request naming
        // grant_type.
        assertEquals(401, post(null, "grant_type=client_credentials").statusCode());
        assertEquals(401, post("demo-client:wrong", "grant_type=client_credentials").statusCode());
        assertEquals(403, post("demo:demo-password", "grant_type=client_credentials").statusCode());
        assertError(post("demo-web:web-secret", "grant_type=client_credentials"), "invalid_grant");
        assertError(post("demo-client:demo-secret", "scope=x"), "invalid_request");
        assertEquals("grant_type", json(post("demo-client:demo-secret", "scope=x")).getString("error_description"));
    }

    @Test
    void authorizationCodeThenRefreshToken() throws Exception {
        String exchange = "grant_type=authorization_code&code=demo-code&redirect_uri=http://localhost/callback";
        // Exchanging demo-code with this redirect URI gives a refresh token, and the code cannot
        // be exchanged twice.
        HttpResponse<String> code = post("demo-web:web-secret", exchange);
        assertEquals(200, code.statusCode());
        String refresh = json(code).getString("refresh_token");
        assertError(post("demo-web:web-secret", exchange), "invalid_grant");
        // Each refresh token works once: the refreshed answer carries a new one, the old one is
        // refused, and the new one is refused to another client.
        HttpResponse<String> refreshed = post("demo-web:web-secret", "grant_type=refresh_token&refresh_token=" + refresh);
        assertEquals(200, refreshed.statusCode());
        assertError(post("demo-web:web-secret", "grant_type=refresh_token&refresh_token=" + refresh), "invalid_grant");
        assertError(post("demo-client:demo-secret", "grant_type=refresh_token&refresh_token=" + json(refreshed).getString("refresh_token")), "invalid_grant");
        // Adds a second code, code-2, to a session linked to the lowest approval id, with state
        // for user demo and the callback URI.
        try (Connection conn = DriverManager.getConnection("jdbc:standin:baas"); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_SESSIONS (APPROVAL_ID, STATE, REDIRECT_URI, AUTH_CODE)"
                + " select min(ID), '{\"name\":\"demo\",\"roles\":[]}', 'http://localhost/callback', 'code-2' from ORDS_METADATA.USER_ORDS_APPROVALS");
        }
        // A wrong redirect URI is refused, and afterwards code-2 is refused even with the right
        // URI.
        assertError(post("demo-web:web-secret", "grant_type=authorization_code&code=code-2&redirect_uri=http://elsewhere/"), "invalid_grant");
        assertError(post("demo-web:web-secret", "grant_type=authorization_code&code=code-2&redirect_uri=http://localhost/callback"), "invalid_grant");
    }

    @Test
    void passwordGrant() throws Exception {
        HttpResponse<String> owner = post("demo-web:web-secret", "grant_type=password&username=demo&password=demo-password");
        assertEquals(200, owner.statusCode());
        // The password grant gives no refresh token.
        assertTrue(!json(owner).containsKey("refresh_token"));
        // A wrong password is reported as invalid_request, not invalid_grant.
        assertError(post("demo-web:web-secret", "grant_type=password&username=demo&password=wrong"), "invalid_request");
        // guest is not in the role of the privilege that demo-web asks of its users
        assertError(post("demo-web:web-secret", "grant_type=password&username=guest&password=guest-password"), "access_denied");
        // demo-client may issue a token for guest.
        assertEquals(200, post("demo-client:demo-secret", "grant_type=password&username=guest&password=guest-password").statusCode());
    }

    @Test
    void accessTokensOpenWhatTheirPrincipalHoldsWhileTheyLast() throws Exception {
        String client = json(post("demo-client:demo-secret", "grant_type=client_credentials")).getString("access_token");
        String user = json(post("demo-web:web-secret", "grant_type=password&username=demo&password=demo-password")).getString("access_token");

        // The client token opens the client-app route but not demo.privilege; the demo user's
        // token opens /token/user as demo; an unknown token is 401.
        assertEquals("demo-client", bearer("/token/client", client).body());
        assertEquals(403, bearer("/token/user", client).statusCode());
        assertEquals("demo", bearer("/token/user", user).body());
        assertEquals(401, bearer("/token/user", "unknown").statusCode());
        // Moves the user token's ACCESS_EXPIRES one second into the past, after which the same
        // token is 401.
        try (Connection conn = DriverManager.getConnection("jdbc:standin:baas");
             PreparedStatement stmt = conn.prepareStatement("update ORDS_METADATA.USER_ORDS_SESSIONS set ACCESS_EXPIRES = ? where ACCESS_TOKEN = ?")) {
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000));
            stmt.setString(2, user);
            stmt.executeUpdate();
        }
        assertEquals(401, bearer("/token/user", user).statusCode());
    }

    @Test
    void tokenEndpointTakesTheClientsCredentialsNotAToken() throws Exception {
        String client = json(post("demo-client:demo-secret", "grant_type=client_credentials")).getString("access_token");
        // A bearer token in place of Basic client credentials is refused with 401.
        assertEquals(401, TestServer.send("POST", token, "grant_type=client_credentials", "Content-Type", "application/x-www-form-urlencoded",
            "Authorization", "Bearer " + client).statusCode());
    }

    static HttpResponse<String> bearer(String path, String token) throws Exception {
        return TestServer.send("GET", TestServer.url(server) + path, null, "Authorization", "Bearer " + token);
    }

    /**
     * OAuth errors are 400 with a JSON body whose error field names the code; the body is the
     * message on failure.
     */
    static void assertError(HttpResponse<String> response, String error) {
        assertEquals(400, response.statusCode());
        assertEquals(Optional.of("application/json"), response.headers().firstValue("Content-Type"));
        assertEquals(error, json(response).getString("error"), response.body());
    }

    static JsonObject json(HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    static HttpResponse<String> post(String credentials, String form) throws Exception {
        String type = "application/x-www-form-urlencoded";

        // Null credentials send only Content-Type, which the 401 check relies on; otherwise Basic
        // credentials go with it.
        return TestServer.send("POST", token, form, credentials == null ? new String[] {"Content-Type", type}
            : new String[] {"Content-Type", type, "Authorization", TestServer.basic(credentials)});
    }
}
