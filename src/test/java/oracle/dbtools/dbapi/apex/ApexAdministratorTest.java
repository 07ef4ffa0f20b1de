/*
 * Starts the server on a temporary copy of the shipped settings and drives the APEX application
 * endpoints of the demo alias over HTTP. Both tests share one server, so applications 210 and 211
 * imported by the first persist; the refusal test uses 220, which must never come to exist. zip
 * and send build the archives and requests.
 */
package oracle.dbtools.dbapi.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.TestServer;

/**
 * The database API's APEX applications on the shipped conf/: metadata, export, import of exports
 * and APEXlang, delete.
 */
class ApexAdministratorTest {
    static Server server;
    static String base;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        server = TestServer.start(conf);
        base = TestServer.url(server) + "/apex/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void exportsImportsAndDeletesApplications() throws Exception {
        // Application 100 is the seeded Sample Application; its SQL export names the file after
        // the id, as f100.sql.
        assertTrue(new String(send("GET", "applications/100", null, null).body(), StandardCharsets.UTF_8).contains("\"application_name\":\"Sample Application\""));
        HttpResponse<byte[]> export = send("GET", "applications/100?export_format=sql", null, null);
        assertEquals(Optional.of("attachment; filename=f100.sql"), export.headers().firstValue("Content-Disposition"));

        // Importing the export under the new id 210 in workspace demo answers 201 with a Location
        // under the demo alias, and the imported app keeps alias SAMPLE and takes DEMO as parsing
        // schema.
        HttpResponse<byte[]> imported = send("PUT", "workspaces/demo/applications/210", "application/sql", export.body());
        assertEquals(201, imported.statusCode());
        assertTrue(imported.headers().firstValue("Location").orElseThrow().endsWith("/api/demo/apex/applications/210"));
        assertTrue(new String(send("GET", "applications/210", null, null).body(), StandardCharsets.UTF_8).contains("\"alias\":\"SAMPLE\",\"parsing_schema\":\"DEMO\""));

        // With split=Y the export is a zip whose first entries are the application file and then
        // page 1, under a folder named for the new id, f210.
        try (ZipInputStream split = new ZipInputStream(new ByteArrayInputStream(send("GET", "applications/210?export_format=sql&split=Y", null, null).body()))) {
            assertEquals("f210/application/create_application.sql", split.getNextEntry().getName());
            assertEquals("f210/application/pages/page_00001.sql", split.getNextEntry().getName());
        }
        // POST with a components list exports only those components: PAGE:2 gives a single
        // create_page block.
        assertEquals("begin\n  apex_application_install.create_page(p_page_id => 2, p_name => 'Employees');\nend;\n/\n",
            new String(send("POST", "applications/100?export_format=sql", "application/json", "{\"components\":[\"PAGE:2\"]}".getBytes()).body(), StandardCharsets.UTF_8));

        // APEXlang in a zip with a deployment.json: the alias given in lower case reads back
        // upper-cased as ZIPPED, and subscription_mode comes from the query string.
        byte[] apexlang = zip("app.apex", "application: Zipped\npage 1: One\n", "deployment.json", "{\"alias\":\"zipped\",\"buildStatus\":\"RUN_ONLY\"}");
        assertEquals(201, send("PUT", "workspaces/demo/applications/211?subscription_mode=2", "application/zip", apexlang).statusCode());
        assertTrue(new String(send("GET", "applications/211", null, null).body(), StandardCharsets.UTF_8).contains("\"alias\":\"ZIPPED\",\"parsing_schema\":\"DEMO\",\"build_status\":\"RUN_ONLY\",\"subscription_mode\":2,\"pages\":1"));

        assertEquals(204, send("DELETE", "workspaces/demo/applications/210", null, null).statusCode());
        assertEquals(404, send("GET", "applications/210", null, null).statusCode());
    }

    @Test
    void refusesWhatCannotBeImportedOrExported() throws Exception {
        // Each refusal is 400: an unknown property colour, an unknown workspace, subscription_mode
        // 9, and a zip with neither an export nor an .apex file. None of them may leave
        // application 220 behind, hence the 404.
        assertEquals(400, send("PUT", "workspaces/demo/applications/220", "application/apex", "application: Bad\ncolour: red\n".getBytes()).statusCode());
        assertEquals(400, send("PUT", "workspaces/nowhere/applications/220", "application/apex", "application: Good\n".getBytes()).statusCode());
        assertEquals(400, send("PUT", "workspaces/demo/applications/220?subscription_mode=9", "application/apex", "application: Good\n".getBytes()).statusCode());
        assertEquals(400, send("PUT", "workspaces/demo/applications/220", "application/zip", zip("readme.txt", "no export", "x.txt", "")).statusCode());
        assertEquals(404, send("GET", "applications/220", null, null).statusCode());
        // Exporting or deleting a missing application is 400 rather than 404, and a component
        // export POST without a body is 400 too; the delete refusal must name the id.
        assertEquals(400, send("GET", "applications/999?export_format=sql", null, null).statusCode());
        assertEquals(400, send("POST", "applications/100?export_format=sql", null, null).statusCode());
        HttpResponse<byte[]> refused = send("DELETE", "workspaces/demo/applications/999", null, null);
        assertEquals(400, refused.statusCode());
        assertTrue(new String(refused.body(), StandardCharsets.UTF_8).contains("999"), new String(refused.body(), StandardCharsets.UTF_8));
    }

    /**
     * Writes exactly two UTF-8 entries in order; closing the stream finishes the archive before
     * toByteArray.
     */
    private static byte[] zip(String name, String text, String name2, String text2) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            entries.putNextEntry(new ZipEntry(name));
            entries.write(text.getBytes(StandardCharsets.UTF_8));
            entries.putNextEntry(new ZipEntry(name2));
            entries.write(text2.getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    /**
     * A null type sends no headers and a null body an empty request; answers stay bytes so zips
     * can be read.
     */
    private static HttpResponse<byte[]> send(String method, String path, String type, byte[] body) throws Exception {
        return TestServer.send(method, base + path, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body),
                               HttpResponse.BodyHandlers.ofByteArray(), type == null ? new String[0] : new String[] {"Content-Type", type});
    }
}
