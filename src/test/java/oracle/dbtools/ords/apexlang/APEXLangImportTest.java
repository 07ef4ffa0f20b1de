/*
 * Drives PUT /_/apexlang/import on a server started from the shipped conf. Files are uploaded by
 * inserting rows straight into TEMP_FILES, and the import request names a row by its file_uuid.
 * The session cookie's name is found once, by a regex over the servlet's source, and is shared by
 * every request. The query helper returns the first column of the first row, and the tests use it
 * to check what was installed.
 */
package oracle.dbtools.ords.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.TestServer;

/**
 * PUT /_/apexlang/import on the shipped conf/: an uploaded APEXlang file (or zip) of the session's
 * workspace is compiled and installed, or its errors answered.
 */
class APEXLangImportTest {
    static Server server;
    static String base;
    static String session;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        server = TestServer.start(conf);
        base = TestServer.url(server);
        // the session cookie, as the servlet names it; its value is the seeded APEX session
        Matcher cookie = Pattern.compile("\"(__\\w+_sid__)\"").matcher(Files.readString(Path.of("src/main/java/oracle/dbtools/ords/apexlang/APEXLangServlet.java")));
        // The pattern must match before group(1) can be read; otherwise start fails here.
        assertTrue(cookie.find());
        session = cookie.group(1) + "=4711";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void importsAnUploadedFileIntoTheSessionsWorkspace() throws Exception {
        // An application with two pages, stored under the id t1.
        upload("t1", "one.apex", "application/apex", "application: One\nalias: one\npage 1: Home\npage 2: List\n".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> imported = put("{\"file_uuid\":\"t1\",\"application_id\":700,\"parsing_schema\":\"demo\",\"build_status\":\"RUN_ONLY\"}", session);

        assertEquals(201, imported.statusCode(), imported.body());
        // The full body is compared, so no compilation errors, no plsql errors and no warnings are
        // expected.
        assertEquals("{\"app\":{\"id\":700},\"errors\":{\"compilation\":[],\"plsql\":null},\"warnings\":[]}", imported.body());
        // Expects the alias and owner in upper case and the page count of 2 from the uploaded
        // file.
        assertEquals("One ONE RUN_ONLY DEMO 2", query("select APPLICATION_NAME || ' ' || ALIAS || ' ' || BUILD_STATUS || ' ' || OWNER || ' ' || PAGES from APEX_APPLICATIONS where APPLICATION_ID = 700"));
        // The uploaded file's row is gone after a successful import.
        assertEquals("0", query("select count(*) from TEMP_FILES where FILE_ID = 't1'"));
    }

    @Test
    void answersCompilationErrorsAndRefusesOtherSchemasAndNoSession() throws Exception {
        // A zip with one entry under app/, whose text has the unknown property colour.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            entries.putNextEntry(new ZipEntry("app/two.apex"));
            entries.write("application: Two\ncolour: red\n".getBytes(StandardCharsets.UTF_8));
        }
        // toByteArray runs after the try block has closed the ZipOutputStream, so the archive is
        // complete.
        upload("t2", "two.zip", "application/zip", zip.toByteArray());
        HttpResponse<String> failed = put("{\"file_uuid\":\"t2\",\"application_id\":701,\"parsing_schema\":\"demo\"}", session);

        assertEquals(400, failed.statusCode());
        // Each error names the entry's path inside the zip and its error type.
        assertTrue(failed.body().contains("\"fileName\":\"app/two.apex\"") && failed.body().contains("\"errorType\":\"INVALID_PROPERTY\""), failed.body());
        // A failed compile installs nothing.
        assertEquals("0", query("select count(*) from APEX_APPLICATIONS where APPLICATION_ID = 701"));
        upload("t3", "three.apex", "application/apex", "application: Three\n".getBytes(StandardCharsets.UTF_8));
        // A parsing schema other than the one the session allows gets 400.
        assertEquals(400, put("{\"file_uuid\":\"t3\",\"application_id\":702,\"parsing_schema\":\"sys\"}", session).statusCode());
        // without a session, or with its id in another cookie, the template's privilege (Authenticated) is not held
        assertEquals(401, put("{\"file_uuid\":\"t3\",\"application_id\":702,\"parsing_schema\":\"demo\"}", "other=4711").statusCode());
        assertEquals(401, put("{\"file_uuid\":\"t3\",\"application_id\":702,\"parsing_schema\":\"demo\"}", null).statusCode());
        assertEquals("0", query("select count(*) from APEX_APPLICATIONS where APPLICATION_ID = 702"));
    }

    private static void upload(String id, String name, String type, byte[] data) throws Exception {
        // Both resources are closed. The four columns are id, name, content type and bytes, in
        // that order.
        try (Connection db = DriverManager.getConnection("jdbc:standin:baas"); PreparedStatement insert = db.prepareStatement("insert into TEMP_FILES values (?, ?, ?, ?)")) {
            insert.setString(1, id);
            insert.setString(2, name);
            insert.setString(3, type);
            insert.setBytes(4, data);
            insert.executeUpdate();
        }
    }

    private static String query(String sql) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:standin:baas"); ResultSet row = db.createStatement().executeQuery(sql)) {
            // next() is not checked, so an empty result makes getString throw.
            row.next();
            return row.getString(1);
        }
    }

    private static HttpResponse<String> put(String body, String cookie) throws Exception {
        // A null cookie sends no extra headers; otherwise the name-value pair is passed as the
        // header array.
        return TestServer.send("PUT", base + "/_/apexlang/import", body, cookie == null ? new String[0] : new String[] {"Cookie", cookie});
    }
}
