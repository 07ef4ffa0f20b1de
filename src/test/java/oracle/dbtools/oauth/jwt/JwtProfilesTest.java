package oracle.dbtools.oauth.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.oauth.jwt.common.JWKSet;
import oracle.dbtools.oauth.jwt.common.JWKSetLoader;
import oracle.dbtools.oauth.jwt.common.JWKSetReadException;
import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.common.JWTClaimsSet;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfileNotAvailableException;
import oracle.dbtools.oauth.jwt.profile.pool.PoolJWTProfileLoader;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileLoader;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * JWT profiles from pool settings and from the metadata schema, the JWK Set they point at, and the
 * claims of a token (J9-J14).
 */
class JwtProfilesTest {
    private static final TimeDuration FIVE_SECONDS = new TimeDuration(5, TimeUnit.SECONDS);

    @Test
    void poolProfileLoadsTheJwkSetItNames() throws Exception {
        HttpServer jwks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] body = "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"k1\",\"n\":\"AQAB\",\"e\":\"AQAB\"}]}".getBytes(StandardCharsets.UTF_8);
        jwks.createContext("/jwks", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jwks.start();
        try {
            String url = "http://localhost:" + jwks.getAddress().getPort();
            JWTProfile profile = new PoolJWTProfileLoader(FallbackLog.log(), null, FIVE_SECONDS, FIVE_SECONDS, 10_000, FIVE_SECONDS, FIVE_SECONDS,
                "api", "https://idp", url + "/jwks", "/roles", "a, b", null).call();

            assertEquals(JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED, profile.getJWKURLTrustMode());
            assertEquals(List.of("a", "b"), profile.getAllowedScopes());
            JWKSet keys = new JWKSetLoader(profile, FallbackLog.log()).call();
            assertTrue(keys.getKey("k1").isPresent());
            JWTProfile missing = new PoolJWTProfileLoader(FIVE_SECONDS, FIVE_SECONDS, 10_000, FIVE_SECONDS, FIVE_SECONDS, "api", "https://idp", url + "/none", null).call();
            assertTrue(assertThrows(JWKSetReadException.class, () -> new JWKSetLoader(missing, FallbackLog.log()).call()).getMessage().contains("status code: 404"));
        }
        finally {
            jwks.stop(0);
        }
    }

    @Test
    void schemaProfileComesFromTheMetadataWithItsOverrides() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:standin:jwt;seed=standin/db/ords_metadata.sql"); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_JWT_PROFILE values ('https://idp.example.com/jwks', 'https://idp', 'api', 30, null, '/roles')");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_PROPERTIES values ('security.jwt.profile.allowed.scopes', 'x,y')");
            JWTProfile profile = loader(conn, "http://localhost/jwks").call();

            assertEquals("https://idp", profile.getIssuer());
            assertEquals(new TimeDuration(30, TimeUnit.SECONDS), profile.getAllowedSkew());
            assertEquals(FIVE_SECONDS, profile.getAllowedAge());
            assertEquals("/roles", profile.getRoleClaimName());
            assertEquals(List.of("x", "y"), profile.getAllowedScopes());
            assertEquals(List.of("r"), profile.getAllowedRoles());
            assertEquals(JWTProfile.JWKURLTrustMode.STRICT_SCHEMA, profile.getJWKURLTrustMode());
            assertEquals(JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED, loader(conn, "https://IDP.example.com:443/jwks").call().getJWKURLTrustMode());
            stmt.execute("update ORDS_METADATA.USER_ORDS_JWT_PROFILE set JWK_URL = 'https://localhost/jwks'");
            assertThrows(IllegalArgumentException.class, () -> loader(conn, null).call());
        }
        try (Connection conn = DriverManager.getConnection("jdbc:standin:jwtold"); Statement stmt = conn.createStatement()) {
            assertThrows(JWTProfileNotAvailableException.class, () -> loader(conn, null).call());
            stmt.execute("create schema ORDS_METADATA");
            stmt.execute("create table ORDS_METADATA.USER_ORDS_JWT_PROFILE (JWK_URL varchar2(400), ISSUER varchar2(400), AUDIENCE varchar2(400),"
                + " ALLOWED_SKEW number, ALLOWED_AGE number)");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_JWT_PROFILE values ('https://idp.example.com/jwks', 'https://idp', 'api', 0, 60)");
            JWTProfile profile = loader(conn, null).call();
            assertEquals(null, profile.getRoleClaimName());
            assertEquals(TimeDuration.disabled(), profile.getAllowedSkew());
        }
    }

    @Test
    void claimsKeepOnlyPermittedScopesAndRoles() throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet(List.of("oracle.soda.privilege.developer"), Json.createObjectBuilder()
            .add("scp", "hr.read oracle.soda.privilege.developer oracle.dbtools.auth.privileges.builtin.Authenticated oracle.dbtools.ords.db-api.x")
            .add("roles", Json.createArrayBuilder().add("HR").add(1).add("SQL Developer").add("SQL Administrator")).build(), "/roles", List.of());

        assertEquals(List.of("hr.read", "oracle.soda.privilege.developer"), claims.getScopes());
        assertEquals(List.of("HR"), claims.getRoles());
        assertThrows(Exception.class, () -> new JWTClaimsSet(List.of(), Json.createObjectBuilder().add("roles", 5).build(), "/roles"));
        assertThrows(IllegalArgumentException.class, () -> JWKURLValidator.validateConfiguredSchemaJWKURL(new URL("http://idp.example.com/jwks"), List.of()));
    }

    private static JWTProfileLoader loader(Connection conn, String allowedUrls) {
        return new JWTProfileLoader(FallbackLog.log(), conn, FIVE_SECONDS, FIVE_SECONDS, 10_000, FIVE_SECONDS, FIVE_SECONDS, allowedUrls, "s", "r");
    }
}
