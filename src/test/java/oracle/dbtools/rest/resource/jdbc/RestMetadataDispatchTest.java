/*
 * Starts one server for the class from a temporary conf directory, then calls REST endpoints over
 * HTTP and checks their status codes, headers and JSON bodies. Two tests insert service rows into
 * ORDS_METADATA.USER_ORDS_SERVICES over JDBC after a first request, and the running server then
 * answers on those new paths. The last test builds an OrdsMetadataLoader on its own seeded
 * connection and reads services, roles and privilege mappings from it without HTTP. The static
 * server, base URL and ObjectMapper are shared by every test, and get() expects a 200 before it
 * parses the body.
 */
package oracle.dbtools.rest.resource.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.entrypoint.TestServer;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * REST services and privileges read from the metadata schema (J19) and served through the
 * dispatcher (J18): the sample module of the shipped conf/, and handlers of the other source types.
 */
class RestMetadataDispatchTest {
    /**
     * Parses every response body. Responses are never mapped to Java types, so tests walk the
     * returned JsonNode.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Set once in start() and stopped in stop(). Every test sends to this same running instance.
     */
    static Server server;
    /**
     * Prefix of every request URL. Paths are appended to it, except next links, which already come
     * back absolute.
     */
    static String base;

    /**
     * The TempDir is empty when it is created, so the copy cannot collide with an existing file.
     * The credentials it gives the server hold the demo:demo-password login that the protected
     * handlers accept.
     */
    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        Files.copy(Path.of("conf/credentials"), conf.resolve("credentials"));
        // The server has to be running before TestServer.url can read its address on the next
        // line.
        server = TestServer.start(conf);
        base = TestServer.url(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void sampleModuleAnswersFromItsTable() throws Exception {
        // The first page holds two rows, and the third row comes on the page that the next link
        // points to.
        JsonNode first = get("/hr/employees/");
        assertEquals(List.of("SMITH", "ALLEN"), first.findValuesAsText("ename"));
        assertEquals("next", first.at("/links/0/rel").asText());
        // The href is used as it stands, because the link already carries the host and port.
        JsonNode second = JSON.readTree(send("GET", first.at("/links/0/href").asText(), null).body());
        assertEquals(List.of("JONES"), second.findValuesAsText("ename"));
        // On the last page hasMore is false and the links array is empty, so there is no further
        // page to follow.
        assertEquals(false, second.get("hasMore").asBoolean());
        assertEquals(0, second.get("links").size());
        // A query parameter narrows the rows: only SMITH matches job=CLERK.
        assertEquals(List.of("SMITH"), get("/hr/employees/?job=CLERK").findValuesAsText("ename"));

        // A key in the path returns a single object rather than a page of items, and a key with no
        // row gives 404.
        assertEquals("ALLEN", get("/hr/employees/7499").get("ename").asText());
        assertEquals(404, send("GET", base + "/hr/employees/1", null).statusCode());
        // The template only defines GET, so DELETE is answered with 405 and the Allow header names
        // GET alone.
        HttpResponse<String> delete = send("DELETE", base + "/hr/employees/7499", null);
        assertEquals(405, delete.statusCode());
        assertEquals(Optional.of("GET"), delete.headers().firstValue("Allow"));

        String amount = "{\"amount\": 100}";
        // Without credentials the payroll handler refuses the request and sends a Basic challenge
        // for the /api realm.
        HttpResponse<String> anonymous = send("POST", base + "/hr/payroll/7369", amount, "Content-Type", "application/json");
        assertEquals(401, anonymous.statusCode());
        assertEquals(Optional.of("Basic realm=\"/api\""), anonymous.headers().firstValue("WWW-Authenticate"));
        // The salary is read first, so the checks are relative: a salary of S must come back as S
        // + 100.
        int salary = get("/hr/employees/7369").get("sal").asInt();
        HttpResponse<String> raised = send("POST", base + "/hr/payroll/7369", amount, "Content-Type", "application/json",
            "Authorization", TestServer.basic("demo:demo-password"));
        assertEquals(200, raised.statusCode());
        // The POST reply already carries the updated row, and the fresh GET on the next line shows
        // the change was stored.
        assertEquals(salary + 100, JSON.readTree(raised.body()).get("sal").asInt());
        assertEquals(salary + 100, get("/hr/employees/7369").get("sal").asInt());
    }

    @Test
    void otherSourceTypesTheWholeSourceAndTheHandlersPrivilege() throws Exception {
        // Builds a select list of 61 columns, "empno" 60 times and then "ename", for the wide item
        // handler. Only the final ename is checked.
        String columns = "select " + "empno, ".repeat(60) + "ename from EMP";
        // (this request also opens the database that the inserts go to, with its seeds)
        assertEquals(404, send("GET", base + "/reports/top", null).statusCode());
        // Opens the same database the server uses, so the rows inserted here become services the
        // server can dispatch.
        try (Connection conn = DriverManager.getConnection("jdbc:standin:baas"); Statement stmt = conn.createStatement()) {
            // Each row describes a module, a template and a handler together. Only wide/:id names
            // a privilege, and with ITEMS_PER_PAGE at 0 the feed returns all of its rows.
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_SERVICES (MODULE_ID, NAME, BASE_PATH, STATUS, TEMPLATE_ID, PATTERN, HANDLER_ID, METHOD,"
                + " SOURCE_TYPE, ITEMS_PER_PAGE, PRIVILEGE_NAME, SOURCE) values"
                + " (2, 'reports', 'reports', 'PUBLISHED', 10, 'feed', 10, 'GET', 'json/query;type=feed', 0, null, 'select empno from EMP order by empno'),"
                + " (2, 'reports', 'reports', 'PUBLISHED', 11, 'top', 11, 'GET', 'json/query;type=single', 0, null, 'select ename from EMP order by sal desc'),"
                + " (2, 'reports', 'reports', 'PUBLISHED', 12, 'files/:id', 12, 'GET', 'resource/lob', 0, null, 'select mime_type, data from TEMP_FILES where file_id = :id'),"
                + " (2, 'reports', 'reports', 'PUBLISHED', 13, 'wide/:id', 13, 'GET', 'json/item', 0, 'demo.privilege', '" + columns + " where empno = :id')");
        }
        JsonNode feed = get("/reports/feed");
        // The feed lists one item for each row, in empno order.
        assertEquals(List.of("7369", "7499", "7566"), feed.findValuesAsText("empno"));
        // Each feed item links to the feed path followed by the value of its first column, here
        // 7369.
        assertEquals(base + "/reports/feed/7369", feed.at("/items/0/links/0/href").asText());
        // type=single returns only the first row as an object: ordered by sal desc, that row is
        // JONES.
        assertEquals("JONES", get("/reports/top").get("ename").asText());
        // resource/lob takes the first selected column as the Content-Type and the second as the
        // body. The path value demo-apex is bound to :id.
        HttpResponse<String> file = send("GET", base + "/reports/files/demo-apex", null);
        assertEquals(Optional.of("application/apex"), file.headers().firstValue("Content-Type"));
        assertEquals(Files.readString(Path.of("conf/demo.apex")), file.body());

        // The privilege on the wide handler makes an anonymous call fail with 401, while the demo
        // login on the next line gets the item.
        assertEquals(401, send("GET", base + "/reports/wide/7499", null).statusCode());
        HttpResponse<String> wide = send("GET", base + "/reports/wide/7499", null, "Authorization", TestServer.basic("demo:demo-password"));
        assertEquals("ALLEN", JSON.readTree(wide.body()).get("ename").asText());
    }

    @Test
    void bestTemplateAndNullValues() throws Exception {
        // The lib module has no rows yet, so the path is unknown.
        assertEquals(404, send("GET", base + "/lib/books/newest", null).statusCode());
        try (Connection conn = DriverManager.getConnection("jdbc:standin:baas"); Statement stmt = conn.createStatement()) {
            // books/newest can also be matched by books/:id. pick/:a and pick/:b have the same
            // shape and differ only in PRIORITY.
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_SERVICES (MODULE_ID, NAME, BASE_PATH, STATUS, TEMPLATE_ID, PATTERN, PRIORITY, HANDLER_ID,"
                + " METHOD, SOURCE_TYPE, ITEMS_PER_PAGE, SOURCE) values"
                + " (7, 'lib', 'lib', 'PUBLISHED', 23, 'books/:id', 0, 23, 'GET', 'json/item', 0, 'select ename from EMP where empno = :id'),"
                + " (7, 'lib', 'lib', 'PUBLISHED', 31, 'books/newest', 0, 31, 'GET', 'json/query;type=single', 0, 'select max(empno) newest from EMP'),"
                + " (7, 'lib', 'lib', 'PUBLISHED', 32, 'pick/:a', 1, 32, 'GET', 'json/item', 0, 'select ''low'' pick from dual'),"
                + " (7, 'lib', 'lib', 'PUBLISHED', 33, 'pick/:b', 5, 33, 'GET', 'json/item', 0, 'select ''high'' pick from dual'),"
                + " (7, 'lib', 'lib', 'PUBLISHED', 34, 'feed', 0, 34, 'GET', 'json/query;type=feed', 0,"
                + "  'select case when empno = 7499 then null else ename end ename from EMP order by empno'),"
                + " (7, 'lib', 'lib', 'PUBLISHED', 35, 'empty', 0, 35, 'GET', 'resource/lob', 0, 'select ''text/plain'', cast(null as blob) from dual')");
        }
        // The literal template wins over books/:id, so the handler returns max(empno), 7566,
        // instead of looking up a key.
        assertEquals(7566, get("/lib/books/newest").get("newest").asInt());
        assertEquals("SMITH", get("/lib/books/7369").get("ename").asText());
        // x matches both pick templates, and the one with PRIORITY 5 answers rather than the one
        // with 1.
        assertEquals("high", get("/lib/pick/x").get("pick").asText());

        JsonNode feed = get("/lib/feed");
        // The row whose ename is null still counts, so the three rows give a count of 3.
        assertEquals(3, feed.get("count").asInt());
        // The second item (empno 7499) has a null first column, so it gets no link.
        assertEquals(0, feed.at("/items/1/links").size());
        // Here the first column is ename, so the link ends in the name JONES.
        assertEquals(base + "/lib/feed/JONES", feed.at("/items/2/links/0/href").asText());
        // A row whose blob column is null is answered with 404 rather than an empty body.
        assertEquals(404, send("GET", base + "/lib/empty", null).statusCode());
    }

    @Test
    void metadataSchemaServicesAndPrivileges() throws Exception {
        // A separate database seeded from ords_metadata.sql, which the server does not use. The
        // loader reads from this connection directly.
        try (Connection conn = DriverManager.getConnection("jdbc:standin:rest;seed=standin/db/ords_metadata.sql"); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_ROLES values (5, 'HR Reader'), (6, 'HR Admin')");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_PRIVILEGES (ID, NAME) values (5, 'hr.read')");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES values (5, 5), (5, 6)");
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_PRIVILEGE_MAPPINGS values (5, '/hr/*')");
            // The published handler's method is written in lower case, 'get', and still reads back
            // as Method.GET.
            stmt.execute("insert into ORDS_METADATA.USER_ORDS_SERVICES (MODULE_ID, NAME, BASE_PATH, STATUS, TEMPLATE_ID, PATTERN, HANDLER_ID, METHOD,"
                + " SOURCE_TYPE, PRIVILEGE_NAME, SOURCE) values (1, 'hr', 'hr', 'PUBLISHED', 2, 'emp/:id', 3, 'get', 'json/query', 'hr.read', 'select 1 from dual'),"
                + " (1, 'hr', 'hr', 'DRAFT', 4, 'dept', 5, 'GET', 'json/query', null, null)");
            // The loader is built over conn, so it sees the rows inserted above on the same
            // connection.
            MetadataLoader loader = new OrdsMetadataLoader(FallbackLog.log(), conn, new Statements(), new JDBCStatements(), null, null).get();

            List<MetadataLoader.Service> services = loader.getServices("/hr/emp/7");
            assertEquals(1, services.size());
            assertEquals(MetadataLoader.Method.GET, services.get(0).method());
            assertEquals("select 1 from dual", services.get(0).source());
            // A path that no module matches gives an empty list, not null.
            assertEquals(List.of(), loader.getServices("/payroll/"));
            // Sorted first, since the order in which roles come back is not fixed.
            assertEquals(List.of("HR Admin", "HR Reader"), loader.getPrivilegeRoles("hr.read").stream().sorted().toList());
            // Unlike getServices, an unknown privilege name gives null rather than an empty list.
            assertEquals(null, loader.getPrivilegeRoles("none"));
            assertEquals("hr.read", loader.getPrivilegeForPath("/hr/emp/7").get(0).privilege().name());
            assertEquals(List.of("/hr/*"), loader.getPrivilegeMappings().stream().filter(m -> m.privilege().name().equals("hr.read")).findFirst().get().patterns());
        }
    }

    /**
     * Fails the test unless the status is 200, then parses the body. Error responses are checked
     * with send directly instead.
     */
    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> response = send("GET", base + path, null);
        assertEquals(200, response.statusCode());
        return JSON.readTree(response.body());
    }
}
