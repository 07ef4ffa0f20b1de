/*
 * Starts one server, shared by every test, from the shipped conf/configuration.json with a second
 * pool, tenant2, added through Jackson. The extended document is written to a temporary directory,
 * and each request picks its pool with the X-Tenant header. Tests share that server's data:
 * createUpdateDelete removes the row it adds, while filters leaves tenant2 with one clerk fewer.
 * The last test builds a PoolConfig and ConfigMetadataLoader directly, without the server. The get
 * helper asserts 200 before parsing a body.
 */
package oracle.dbtools.ocs.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.entrypoint.TestServer;
import oracle.dbtools.url.mapping.metadata.ConfigMetadataLoader;

/**
 * The server started with a configuration document: the shipped conf/configuration.json, with a
 * second pool (tenant2, its own database, EMP as a duality view under the alias staff, and the
 * tables of standin/db/rest_objects.sql). Its
 * checks at the start, its pools by tenant, and the object source types of its AutoApiSpecs.
 */
class ConfigurationDocumentTest {
    /**
     * One mapper reads the document, parses every response and binds the PoolConfig.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    static Server server;
    static String base;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        // The cast requires the shipped document's top level to be a JSON object.
        ObjectNode document = (ObjectNode)JSON.readTree(Path.of("conf/configuration.json").toFile());
        // withArray returns the existing pools array, or adds one if it is missing. tenant2 gets
        // its own database seeded by three scripts, and EMP under the alias staff, so /staff/
        // reaches it only through tenant2.
        document.withArray("pools").add(JSON.readTree("{\"mapping\": \"tenant2\", \"advancedProperties\": {\"db.customURL\":"
            + " \"jdbc:standin:tenant2;seed=standin/db/ords_metadata.sql,conf/rest.sql,standin/db/rest_objects.sql\"}, \"autoApiSpecs\":"
            + " [{\"databaseObjectType\": \"DUALITYVIEW\", \"databaseObjectName\": \"EMP\", \"alias\": \"staff\"},"
            + " {\"databaseObjectType\": \"TABLE\", \"databaseObjectName\": \"NOTES\"}, {\"databaseObjectType\": \"TABLE\", \"databaseObjectName\": \"TICKETS\"}]}"));
        // Written to the temporary directory, so the shipped file is never modified.
        Files.writeString(conf.resolve("configuration.json"), document.toString());
        server = TestServer.start(conf, "configuration.document=" + conf.resolve("configuration.json"));
        base = TestServer.url(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void documentWithErrorsStopsTheStart(@TempDir Path conf) throws Exception {
        // Each field breaks one rule: a negative port, a duration that cannot be parsed, a mapping
        // with a space, a JWK URL without issuer or audience, a negative pool size, and an object
        // name starting with a digit.
        Files.writeString(conf.resolve("bad.json"), "{\"global\": {\"httpPort\": -1, \"configRefreshInterval\": \"soon\"},"
            + " \"pools\": [{\"mapping\": \"Bad Mapping\", \"jwtProfileJwkUrl\": \"https://idp/jwks\", \"minPoolSize\": -2,"
            + " \"autoApiSpecs\": [{\"databaseObjectType\": \"TABLE\", \"databaseObjectName\": \"1emp\"}]}]}");
        // Start fails as a whole with one IllegalStateException that collects every error.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> TestServer.start(conf, "configuration.document=" + conf.resolve("bad.json")));

        // skip(1) drops the message's first line. The remaining lines come in the same order as
        // the fields they report in the document.
        assertEquals(List.of("httpPort must be equal and greater than 0.",
            "Ignoring syntactically incorrect time duration value for configRefreshInterval ",
            "Invalid value Bad Mapping for mapping.",
            "jwtProfileIssuer ,  jwtProfileAudience cannot be null or empty",
            "minPoolSize must be equal and greater than 0.",
            "Invalid value 1emp for databaseObjectName."), e.getMessage().lines().skip(1).toList());
    }

    @Test
    void tenantHeaderPicksThePool() throws Exception {
        // emp is published only for tenant1.
        assertEquals(200, send("GET", base + "/emp/", null, "X-Tenant", "tenant1").statusCode());
        // staff belongs to tenant2, so tenant1 does not see it.
        assertEquals(404, send("GET", base + "/staff/", null, "X-Tenant", "tenant1").statusCode());
        assertEquals("ALLEN", get("tenant2", "/staff/7499").get("ename").asText());
        // Both an unknown tenant and a missing header give 404.
        assertEquals(404, send("GET", base + "/emp/", null, "X-Tenant", "tenant3").statusCode());
        assertEquals(404, send("GET", base + "/emp/", null).statusCode());
    }

    @Test
    void tenantsClientTokenOpensABearerService() throws Exception {
        // A client-credentials grant for tenant1, with the client authenticated by Basic
        // credentials.
        HttpResponse<String> issued = send("POST", base + "/oauth/token", "grant_type=client_credentials", "X-Tenant", "tenant1",
            "Content-Type", "application/x-www-form-urlencoded", "Authorization", TestServer.basic("demo-client:demo-secret"));
        assertEquals(200, issued.statusCode());
        // The issued access token alone is enough to call the procedure endpoint.
        assertEquals(200, send("POST", base + "/payroll/RAISE_SALARY", "{\"p_empno\": 7499, \"p_amount\": 10}", "X-Tenant", "tenant1",
            "Content-Type", "application/json", "Authorization", "Bearer " + JSON.readTree(issued.body()).get("access_token").asText()).statusCode());
    }

    @Test
    void collectionAndItem() throws Exception {
        // offset=1 skips the first row. Only the first two names are compared, and the page
        // reports the limit it used, 25.
        JsonNode page = get("tenant1", "/emp/?offset=1");
        assertEquals(List.of("ALLEN", "JONES"), page.findValuesAsText("ename").subList(0, 2));
        assertEquals(25, page.get("limit").asInt());
        assertEquals("CLERK", get("tenant1", "/emp/7369").get("job").asText());
        // No employee has key 1.
        assertEquals(404, send("GET", base + "/emp/1", null, "X-Tenant", "tenant1").statusCode());
    }

    @Test
    void createUpdateDelete() throws Exception {
        // The key is sent as EMPNO and the other fields in lower case, and the row is still
        // created.
        HttpResponse<String> created = send("POST", base + "/emp/", "{\"EMPNO\": 7900, \"ename\": \"JAMES\", \"job\": \"CLERK\"}",
            "X-Tenant", "tenant1", "Content-Type", "application/json");
        assertEquals(201, created.statusCode());
        assertEquals("JAMES", JSON.readTree(created.body()).get("ename").asText());
        // A column that does not exist, bonus, makes the insert fail with 400.
        assertEquals(400, send("POST", base + "/emp/", "{\"empno\": 7901, \"bonus\": 1}", "X-Tenant", "tenant1", "Content-Type", "application/json").statusCode());

        // PUT carries only sal; the next assertion expects job to stay CLERK.
        HttpResponse<String> updated = send("PUT", base + "/emp/7900", "{\"sal\": 950}", "X-Tenant", "tenant1", "Content-Type", "application/json");
        assertEquals(950, JSON.readTree(updated.body()).get("sal").asInt());
        assertEquals("CLERK", JSON.readTree(updated.body()).get("job").asText());
        assertEquals(404, send("PUT", base + "/emp/1", "{\"sal\": 950}", "X-Tenant", "tenant1", "Content-Type", "application/json").statusCode());

        // Deleting the added row restores the data that other tests in this class read.
        assertEquals(1, JSON.readTree(send("DELETE", base + "/emp/7900", null, "X-Tenant", "tenant1").body()).get("rowsDeleted").asInt());
        assertEquals(404, send("GET", base + "/emp/7900", null, "X-Tenant", "tenant1").statusCode());
    }

    @Test
    void filters() throws Exception {
        // The q filter is JSON, URL-encoded, and selects by job.
        String clerks = base + "/staff/?q=" + URLEncoder.encode("{\"job\": \"CLERK\"}", StandardCharsets.UTF_8);
        HttpResponse<String> patched = send("PATCH", clerks, "{\"sal\": 1000}", "X-Tenant", "tenant2", "Content-Type", "application/json");
        // Exactly one tenant2 row is a clerk.
        assertEquals(1, JSON.readTree(patched.body()).get("rowsUpdated").asInt());
        assertEquals(1000, get("tenant2", "/staff/7369").get("sal").asInt());

        // The same filter with DELETE removes that row, which leaves ALLEN and JONES.
        assertEquals(1, JSON.readTree(send("DELETE", clerks, null, "X-Tenant", "tenant2").body()).get("rowsDeleted").asInt());
        assertEquals(List.of("ALLEN", "JONES"), get("tenant2", "/staff/").findValuesAsText("ename"));
        // DELETE on the collection without a filter is refused, not run on every row.
        assertEquals(400, send("DELETE", base + "/staff/", null, "X-Tenant", "tenant2").statusCode());
    }

    @Test
    void batchLoad() throws Exception {
        // CSV with a header row. The quoted field keeps its comma, so it is stored as one value,
        // KING, JR.
        HttpResponse<String> csv = send("POST", base + "/emp/batchload", "empno,ename,job\n7910,FORD,ANALYST\n7911,\"KING, JR\",ANALYST\n",
            "X-Tenant", "tenant1", "Content-Type", "text/csv");
        assertEquals(2, JSON.readTree(csv.body()).get("rowsInserted").asInt());
        assertEquals("KING, JR", get("tenant1", "/emp/7911").get("ename").asText());
        // The same endpoint also takes a JSON array of rows.
        HttpResponse<String> json = send("POST", base + "/emp/batchload", "[{\"empno\": 7912, \"ename\": \"WARD\"}]",
            "X-Tenant", "tenant1", "Content-Type", "application/json");
        assertEquals(1, JSON.readTree(json.body()).get("rowsInserted").asInt());
        assertEquals("WARD", get("tenant1", "/emp/7912").get("ename").asText());
    }

    @Test
    void executeWithTheSpecsPrivilege() throws Exception {
        String raise = "{\"p_empno\": 7566, \"p_amount\": 25}";
        // Without credentials the spec's privilege is not held.
        assertEquals(401, send("POST", base + "/payroll/RAISE_SALARY", raise, "X-Tenant", "tenant1", "Content-Type", "application/json").statusCode());
        HttpResponse<String> raised = send("POST", base + "/payroll/RAISE_SALARY", raise, "X-Tenant", "tenant1", "Content-Type", "application/json",
            "Authorization", TestServer.basic("demo-client:demo-secret"));
        // The out parameter p_sal returns the new salary, and the table shows the same value.
        assertEquals(3000, JSON.readTree(raised.body()).get("p_sal").asInt());
        assertEquals(3000, get("tenant1", "/emp/7566").get("sal").asInt());
    }

    @Test
    void tableWithoutAKeyHasNoRowById() throws Exception {
        // NOTES has no key, so item routes answer 404 for GET, PUT and DELETE alike, while the
        // collection and insert still work.
        assertEquals(404, send("GET", base + "/notes/lunch", null, "X-Tenant", "tenant2").statusCode());
        assertEquals(404, send("PUT", base + "/notes/lunch", "{\"body\": \"later\"}", "X-Tenant", "tenant2", "Content-Type", "application/json").statusCode());
        assertEquals(404, send("DELETE", base + "/notes/lunch", null, "X-Tenant", "tenant2").statusCode());
        assertEquals(List.of("at noon", "at three"), get("tenant2", "/notes/").findValuesAsText("body"));
        HttpResponse<String> created = send("POST", base + "/notes/", "{\"topic\": \"tea\", \"body\": \"at four\"}", "X-Tenant", "tenant2", "Content-Type", "application/json");
        assertEquals(201, created.statusCode());
        assertEquals("at four", JSON.readTree(created.body()).get("body").asText());
    }

    @Test
    void createdRowReadByTheKeyTheDatabaseMade() throws Exception {
        // Only a title is sent; the key comes from the database and is read back from the create
        // response.
        HttpResponse<String> created = send("POST", base + "/tickets/", "{\"title\": \"printer\"}", "X-Tenant", "tenant2", "Content-Type", "application/json");
        assertEquals(201, created.statusCode());
        JsonNode ticket = JSON.readTree(created.body());
        // Reads the row back by that generated id, proving it can be found by that key.
        assertEquals("printer", get("tenant2", "/tickets/" + ticket.get("id").asInt()).get("title").asText());
    }

    @Test
    void privilegeMappingsOfASpecsPathsAndOfEachScopedObject() throws Exception {
        // Bound straight from JSON: one named API spec, profile fields, and two auto specs that
        // share scope s1 under BEARER.
        PoolConfig pool = JSON.readValue("{\"apiSpecs\": [{\"displayName\": \"hr\"}], \"jwtProfileIssuer\": \"i\", \"jwtProfileAudience\": \"a\","
            + " \"jwtProfileJwkUrl\": \"u\", \"autoApiSpecs\": [{\"databaseObjectType\": \"TABLE\", \"databaseObjectName\": \"NOTES\","
            + " \"securitySchemes\": [\"BEARER\"], \"scope\": \"s1\"}, {\"databaseObjectType\": \"TABLE\", \"databaseObjectName\": \"TICKETS\","
            + " \"securitySchemes\": [\"BEARER\"], \"scope\": \"s1\"}]}", PoolConfig.class);
        // The OpenAPI is attached separately. It serves /{id} under the server URL /hr and
        // requires a basic security scheme; a fresh list is passed as the second argument.
        pool.getApiSpecs().get(0).setOpenAPI(OrdsConfigurationFactory.createApiSpec("{\"openapi\": \"3.0.0\", \"info\": {\"title\": \"hr\", \"version\": \"1\"},"
            + " \"servers\": [{\"url\": \"/hr\"}], \"security\": [{\"b\": []}], \"components\": {\"securitySchemes\": {\"b\": {\"type\": \"http\", \"scheme\": \"basic\"}}},"
            + " \"paths\": {\"/{id}\": {\"get\": {\"x-dbtools-operation\": {\"sourceType\": \"query_one_row\", \"source\": \"select 1 from dual\"},"
            + " \"responses\": {\"200\": {\"description\": \"ok\"}}}}}}", new ArrayList<>()));
        // Loader built from the pool alone, with null as its second argument.
        ConfigMetadataLoader loader = new ConfigMetadataLoader(FallbackLog.log(), null, pool);

        // /hr/7 matches the /hr server plus /{id}, and yields one privilege.
        assertEquals(1, loader.getPrivilegeForPath("/hr/7").size());
        // The scope s1 becomes the privilege name for the TICKETS paths.
        assertEquals("s1", loader.getPrivilegeForPath("/tickets/1").get(0).privilege().name());
    }

    private static JsonNode get(String tenant, String path) throws Exception {
        // Asserting 200 first makes a failing request show its status code, not a JSON parse
        // error.
        HttpResponse<String> response = send("GET", base + path, null, "X-Tenant", tenant);
        assertEquals(200, response.statusCode());
        return JSON.readTree(response.body());
    }
}
