/*
 * Starts the server on the shipped settings and posts Data Pump jobs as JSON to the demo alias,
 * checking the Location and status of an export, importing its dump file, listing jobs, and a set
 * of bodies that must be refused.
 */
package oracle.dbtools.dbapi.datapump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.TestServer;

/**
 * Data Pump jobs of the database API on the shipped conf/: export, import of what was exported,
 * the job list, and the requests the review refuses.
 */
class DataPumpTest {
    static Server server;
    static String base;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        server = TestServer.start(conf);
        base = TestServer.url(server) + "/database/datapump/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void exportsImportsAndListsJobs() throws Exception {
        // The export endpoint needs no operation field; the job's Location ends in the owner
        // PUBLIC and a generated name of DATAPUMP_REST_EXPORT_ plus 14 digits.
        HttpResponse<String> export = post("export", "{\"datapump_dir\":\"DATA_PUMP_DIR\",\"file_name\":\"hr.dmp\",\"filter\":\"HR, SCOTT\",\"threads\":2}");
        assertEquals(201, export.statusCode());
        String job = export.headers().firstValue("Location").orElseThrow();
        assertTrue(job.matches(".*/database/datapump/jobs/PUBLIC,DATAPUMP_REST_EXPORT_\\d{14}/"), job);
        assertTrue(TestServer.send("GET", job, null).body().matches("\\{\"job_name\":\"DATAPUMP_REST_EXPORT_\\d{14}\",\"operation\":\"EXPORT\",.*\"state\":\"COMPLETED\".*"));
        // The same job under owner HR is not found.
        assertEquals(404, TestServer.send("GET", job.replace("/PUBLIC,", "/HR,"), null).statusCode());
        Thread.sleep(1000);
        // Imports the dump just written, with schema HR remapped to HR2, through the generic jobs/
        // endpoint.
        assertEquals(201, post("jobs/", "{\"operation\":\"IMPORT\",\"datapump_dir\":\"DATA_PUMP_DIR\",\"file_name\":\"hr.dmp\",\"remap_schemas\":[{\"source\":\"HR\",\"target\":\"HR2\"}]}").statusCode());
        String jobs = TestServer.send("GET", base + "jobs/", null).body();
        // The list must show the export first, with job_mode SCHEMA and degree 2 taken from
        // threads 2, followed by the import.
        assertTrue(jobs.matches("\\{\"items\":\\[\\{\"job_name\":\"DATAPUMP_REST_EXPORT_\\d+\",\"operation\":\"EXPORT\",\"job_mode\":\"SCHEMA\",\"state\":\"COMPLETED\",\"degree\":2,.*"
            + "\\{\"job_name\":\"DATAPUMP_REST_IMPORT_\\d+\",\"operation\":\"IMPORT\",.*"), jobs);
    }

    @Test
    void refusesWhatTheReviewOrTheDatabaseRejects() throws Exception {
        // Each body must be refused with 400: an unknown operation, an empty object, a dump file
        // that does not exist, an unknown directory, FULL mode with a filter, an ftp URL, a
        // credential name holding quotes, zero threads, keep_master 2 and a JSON array.
        for (String body : new String[] {"{\"operation\":\"COPY\"}", "{}", "{\"operation\":\"IMPORT\",\"datapump_dir\":\"DATA_PUMP_DIR\",\"file_name\":\"none.dmp\"}",
                                         "{\"operation\":\"EXPORT\",\"datapump_dir\":\"NOWHERE\",\"filter\":\"HR\"}", "{\"operation\":\"EXPORT\",\"job_mode\":\"FULL\",\"filter\":\"HR\"}",
                                         "{\"operation\":\"EXPORT\",\"credential_name\":\"OBJ_STORE_CRED\",\"file_name\":\"ftp://host/x.dmp\",\"filter\":\"HR\"}",
                                         "{\"operation\":\"EXPORT\",\"credential_name\":\"x' or 'a'='a\",\"file_name\":\"https://host/x.dmp\",\"filter\":\"HR\"}",
                                         "{\"operation\":\"EXPORT\",\"threads\":0,\"filter\":\"HR\"}", "{\"operation\":\"EXPORT\",\"keep_master\":2,\"filter\":\"HR\"}", "[1]"}) {
            assertEquals(400, post("jobs/", body).statusCode(), body);
        }
    }

    /**
     * Every job is posted as application/json relative to the datapump base.
     */
    private static HttpResponse<String> post(String path, String body) throws Exception {
        return TestServer.send("POST", base + path, body, "Content-Type", "application/json");
    }
}
