/*
 * Checks bearer JWTs end to end against the running server. It generates an RSA key, serves the
 * public half as a JWK set on a loopback HTTP server, and starts the server with a JWT profile
 * that names that URL. Signed tokens then go to a servlet that prints the user, roles and scopes
 * it was given. The key, JWK server and URL are static, set once in start and shared by every
 * test, so send only works after start has run. Other tests take the profile from metadata tables
 * or a configuration document, and one builds the common JWTClaimsSet directly to check its
 * filtering.
 */
package oracle.dbtools.oauth.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.entrypoint.TestServer;
import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.common.JWTClaim.InvalidJWTClaimsException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * JWTs as bearer tokens (J9-J14), through the running server: signed by a key of the JWK set that
 * the JWT profile names (served here on the loopback address), by the profile of the pool's
 * settings (or of a configuration document's pool) or of the metadata schema; and the claims of a
 * token.
 */
class JwtProfilesTest {

    /**
     * Servlet for GET /jwt/whoami that is reachable only with demo.privilege. Its response body is
     * the string the tests compare.
     */
    @Provides
    @Dispatches(@PathTemplate(value = "/jwt/whoami", methods = "GET", requiresPrivilege = "demo.privilege"))
    public static class WhoAmI extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The cast expects the principal from bearer authentication to be a
            // RoleBasedPrincipal; any other type throws ClassCastException.
            RoleBasedPrincipal principal = (RoleBasedPrincipal)req.getUserPrincipal();
            // TreeSet sorts the roles and scopes, so the printed order is fixed, for example
            // "[Demo User, SQL Developer]", whatever order the principal returns them in.
            resp.getWriter().print(req.getRemoteUser() + " " + new TreeSet<>(principal.roles()) + " " + new TreeSet<>(principal.scopes()));
        }
    }

    /**
     * Signs every valid token. Its public half is the only key in the served set, under kid k1.
     */
    static RSAKey key;
    static HttpServer jwks;
    static String jwksUrl;
    static Server server;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        // The kid k1 here must match the kid that tokens put in their header, or the key lookup
        // fails.
        key = new RSAKeyGenerator(2048).keyID("k1").generate();
        // Built once from the public parameters only. Its length is also the content length sent
        // with each response.
        byte[] body = new com.nimbusds.jose.jwk.JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        jwks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        jwks.createContext("/jwks", exchange -> {
            // The declared length must equal the bytes written. Closing the exchange ends the
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jwks.start();
        // The port is read from the bound address, because it was chosen at bind time.
        jwksUrl = "http://127.0.0.1:" + jwks.getAddress().getPort() + "/jwks";
        // Issuer and audience must match the token's claims. The roles are read from the path
        // /roles. The 60-second skew and one-hour age are the limits the refusal test crosses.
        server = TestServer.start(conf, "security.jwt.profile.issuer=https://idp", "security.jwt.profile.audience=api",
            "security.jwt.profile.jwk.url=" + jwksUrl, "security.jwt.profile.role.claim.name=/roles",
            "security.jwt.profile.allowed.roles=SQL Developer", "security.jwt.allowed.skew=60s", "security.jwt.allowed.age=1h");
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the application first, then the JWK server with no delay.
        server.stop();
        jwks.stop(0);
    }

    @Test
    void poolProfileTokenStandsForItsSubjectWithItsRolesAndScopes() throws Exception {
        // Default claims, left unchanged.
        HttpResponse<String> roles = send(server, key, "k1", claims -> { });
        assertEquals(200, roles.statusCode());
        // The roles claim holds Demo User, the number 1, SQL Developer and SQL Administrator. Only
        // the first and third come back, and the scope list is empty because the token has no
        // scope claim.
        assertEquals("ann [Demo User, SQL Developer] []", roles.body());
        // An expiry 30 seconds in the past is still accepted, because it is inside the 60-second
        // allowed skew.
        assertEquals(200, send(server, key, "k1", claims -> claims.expirationTime(ago(30))).statusCode());
    }

    @Test
    void aScopeIsAPrivilegeTheTokenHoldsARoleOfItsNameIsNot() throws Exception {
        // a hard-blocked scope is dropped
        assertEquals("bob [] [demo.privilege]", send(server, key, "k1", claims -> claims.subject("bob").claim("roles", List.of())
            .claim("scope", "demo.privilege oracle.dbtools.oauth.client.application")).body());
        // Holding a role named after the privilege does not grant it. The token authenticates but
        // lacks the privilege, so the answer is 403, not 401.
        assertEquals(403, send(server, key, "k1", claims -> claims.subject("bob").claim("roles", List.of("demo.privilege"))).statusCode());
    }

    @Test
    void poolProfileRefusesATokenThatFailsACheck() throws Exception {
        // A new key under the same kid k1: its signature does not verify against the published
        // key.
        assertEquals(401, send(server, new RSAKeyGenerator(2048).keyID("k1").generate(), "k1", claims -> { }).statusCode());
        // The kid k2 is not in the served set, so no key is found.
        assertEquals(401, send(server, key, "k2", claims -> { }).statusCode());
        assertEquals(401, send(server, key, "k1", claims -> claims.issuer("https://elsewhere")).statusCode());
        assertEquals(401, send(server, key, "k1", claims -> claims.audience("other")).statusCode());
        // Expired 120 seconds ago, which is past the 60-second skew.
        assertEquals(401, send(server, key, "k1", claims -> claims.expirationTime(ago(120))).statusCode());
        // Issued two hours ago, older than the one-hour allowed age, even though it still expires
        // five minutes from now.
        assertEquals(401, send(server, key, "k1", claims -> claims.issueTime(ago(2 * 3600))).statusCode());
        // A roles claim that is a number and not an array makes the claims invalid.
        assertEquals(401, send(server, key, "k1", claims -> claims.claim("roles", 5)).statusCode());
    }

    @Test
    void schemaProfileComesFromTheMetadataWithItsOverrides(@TempDir Path conf) throws Exception {
        // Started without a pool profile. Only the JWK URL is allow-listed; the profile comes from
        // the metadata rows inserted next.
        Server schema = TestServer.start(conf, "security.jwks.allowed.urls=" + jwksUrl);
        // The rows written through this connection are expected to be visible to the server
        // started above.
        try (Connection conn = DriverManager.getConnection("jdbc:standin:baas")) {
            // Columns are positional: JWK URL, issuer, audience, two nulls, and the roles path.
            update(conn, "insert into ORDS_METADATA.USER_ORDS_JWT_PROFILE values (?, 'https://idp', 'api', null, null, '/roles')", jwksUrl);
            // Sets allowed roles for the schema profile, the same value the pool profile used.
            update(conn, "insert into ORDS_METADATA.USER_ORDS_PROPERTIES values ('security.jwt.profile.allowed.roles', ?)", "SQL Developer");
            try {
                // The same identity, roles and scopes as with the pool profile.
                assertEquals("ann [Demo User, SQL Developer] []", send(schema, key, "k1", claims -> { }).body());
                // a URL that the allow list lacks must be https, and not of this machine
                update(conn, "update ORDS_METADATA.USER_ORDS_JWT_PROFILE set JWK_URL = ?", jwksUrl.replace("127.0.0.1", "localhost"));
                // The localhost spelling is not on the allow list and is neither https nor remote,
                // so the token is refused.
                assertEquals(401, send(schema, key, "k1", claims -> { }).statusCode());
            }
            finally {
                // The finally block deletes both rows so that later tests on the same database see
                // no schema profile.
                update(conn, "delete from ORDS_METADATA.USER_ORDS_JWT_PROFILE where ISSUER = ?", "https://idp");
                update(conn, "delete from ORDS_METADATA.USER_ORDS_PROPERTIES where VALUE = ?", "SQL Developer");
                schema.stop();
            }
        }
    }

    @Test
    void documentPoolsProfile(@TempDir Path conf) throws Exception {
        // The one pool is mapped to the host localhost and has its own database seeded from two
        // scripts. Its profile fields match the issuer, audience, roles path and JWK URL that send
        // uses.
        Files.writeString(conf.resolve("document.json"), "{\"global\": {\"metadataSource\": \"API\"}, \"pools\": [{\"mapping\": \"localhost\","
            + " \"advancedProperties\": {\"db.customURL\": \"jdbc:standin:jwt;seed=standin/db/ords_metadata.sql,conf/oauth.sql\"},"
            + " \"jwtProfileIssuer\": \"https://idp\", \"jwtProfileAudience\": \"api\", \"jwtProfileJwkUrl\": \"" + jwksUrl + "\", \"jwtProfileRoleClaimName\": \"/roles\"}]}");
        Server remote = TestServer.start(conf, "configuration.document=" + conf.resolve("document.json"));
        try {
            // the tenant is the host; demo.privilege's roles are the metadata schema's
            assertEquals("ann [Demo User] []", send(remote, key, "k1", claims -> { }).body());
        }
        finally {
            remote.stop();
        }
    }

    @Test
    void claimsKeepOnlyPermittedScopesAndRoles() throws Exception {
        // The scope claim scp carries four names; the roles array mixes strings with the number 1.
        oracle.dbtools.oauth.jwt.common.JWTClaimsSet claims = new oracle.dbtools.oauth.jwt.common.JWTClaimsSet(List.of("oracle.soda.privilege.developer"), Json.createObjectBuilder()
            .add("scp", "hr.read oracle.soda.privilege.developer oracle.dbtools.auth.privileges.builtin.Authenticated oracle.dbtools.ords.db-api.x")
            .add("roles", Json.createArrayBuilder().add("HR").add(1).add("SQL Developer").add("SQL Administrator")).build(), "/roles", List.of());

        // Only hr.read and oracle.soda.privilege.developer survive; the builtin Authenticated name
        // and the db-api name are dropped.
        assertEquals(List.of("hr.read", "oracle.soda.privilege.developer"), claims.getScopes());
        // Only HR is kept: the number and both SQL roles are gone.
        assertEquals(List.of("HR"), claims.getRoles());
        // The three-argument constructor rejects a roles claim that is not an array.
        assertThrows(InvalidJWTClaimsException.class, () -> new oracle.dbtools.oauth.jwt.common.JWTClaimsSet(List.of(), Json.createObjectBuilder().add("roles", 5).build(), "/roles"));
        // A plain-http URL with an empty allow list is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> JWKURLValidator.validateConfiguredSchemaJWKURL(new URL("http://idp.example.com/jwks"), List.of()));
    }

    /**
     * Sends a JWT for /jwt/whoami: ann's, of the profile's issuer and audience, in the roles Demo
     * User, SQL Developer and SQL Administrator (and a number), valid for five minutes from now;
     * with the changes made to its claims, signed by the key under the kid.
     */
    static HttpResponse<String> send(Server to, RSAKey signer, String kid, Consumer<JWTClaimsSet.Builder> change) throws Exception {
        // Defaults: issued now, and ago(-300) puts the expiry 300 seconds in the future.
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().subject("ann").issuer("https://idp").audience("api")
            .issueTime(new Date()).expirationTime(ago(-300)).claim("roles", List.of("Demo User", 1, "SQL Developer", "SQL Administrator"));
        // The change runs after the defaults, so any claim can be overridden, including replacing
        // roles or subject.
        change.accept(claims);
        // RS256 with the given kid in the header. The server picks the verifying key by that kid.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(kid).build(), claims.build());
        jwt.sign(new RSASSASigner(signer));

        // Sent as a Bearer header holding the compact serialization.
        return TestServer.send("GET", TestServer.url(to) + "/jwt/whoami", null, "Authorization", "Bearer " + jwt.serialize());
    }

    static Date ago(int seconds) {
        // The 1000L literal keeps the multiplication in long arithmetic. For example, ago(7200) is
        // now minus 7,200,000 ms, and a negative argument moves the date into the future.
        return new Date(System.currentTimeMillis() - seconds * 1000L);
    }

    static void update(Connection conn, String sql, String value) throws Exception {
        // Binds the single string parameter; try-with-resources closes the statement.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, value);
            stmt.executeUpdate();
        }
    }
}
