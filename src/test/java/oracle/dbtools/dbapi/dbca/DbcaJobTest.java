/*
 * Starts the server with oracle.base pointed at the temporary folder and submits DBCA jobs as
 * JSON, polling a created job until it leaves RUNNING and checking that its status keeps no
 * password. The last test starts a second server whose oracle.home holds a dbca file that is not
 * executable.
 */
package oracle.dbtools.dbapi.dbca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.TestServer;

/**
 * DBCA jobs on the shipped conf/ (its stand-in Oracle home), with the Oracle base in a temporary
 * folder.
 */
class DbcaJobTest {
    static Server server;
    static String base;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        // Appended settings win over the shipped ones, so the Oracle base is the temporary folder.
        server = TestServer.start(conf, "oracle.base=" + conf);
        base = TestServer.url(server) + "/environment/dbca/jobs/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void runsDbcaAndKeepsTheJobsStatusWithoutPasswords() throws Exception {
        HttpResponse<String> submitted = send("POST", base, "{\"operation\":\"CREATE\",\"global_database_name\":\"orcl\",\"template_name\":\"General.dbc\","
            + "\"sys_user_password\":\"pw1\",\"system_user_password\":\"pw2\",\"container_configuration\":{\"number_of_pdbs\":1,\"pdb_name\":\"p1\",\"pdb_administrator_password\":\"pw3\"}}");
        assertEquals(201, submitted.statusCode());
        String job = submitted.headers().firstValue("Location").orElseThrow();
        String status = send("GET", job, null).body();
        // Polls at most 50 times at 100 ms, about five seconds, while the status still says
        // RUNNING.
        for (int i = 0; i < 50 && status.contains("\"RUNNING\""); i++) {
            Thread.sleep(100);
            status = send("GET", job, null).body();
        }
        assertTrue(status.startsWith("{\"status\":\"SUCCEEDED\"") && status.contains("\"pdb_name\":\"p1\""), status);
        // The three passwords pw1, pw2 and pw3 all contain pw, so this rejects any of them showing
        // up in the status.
        assertFalse(status.contains("pw"), status);
        // Strips base and the trailing slash from the Location to get the job id, which the job
        // list must contain.
        assertTrue(send("GET", base, null).body().contains(job.substring(base.length(), job.length() - 1)));
    }

    @Test
    void refusesInvalidJobs() throws Exception {
        // Each is 400: a database name starting with a digit, a template that is not .dbc, a
        // DELETE with a user but no password, and a body with no operation.
        assertEquals(400, send("POST", base, "{\"operation\":\"CREATE\",\"global_database_name\":\"1db\",\"template_name\":\"General.dbc\",\"sys_user_password\":\"a\",\"system_user_password\":\"b\"}").statusCode());
        assertEquals(400, send("POST", base, "{\"operation\":\"CREATE\",\"global_database_name\":\"db\",\"template_name\":\"General.txt\",\"sys_user_password\":\"a\",\"system_user_password\":\"b\"}").statusCode());
        assertEquals(400, send("POST", base, "{\"operation\":\"DELETE\",\"global_database_name\":\"db\",\"username\":\"sys\"}").statusCode());
        assertEquals(400, send("POST", base, "{\"global_database_name\":\"db\"}").statusCode());
        assertEquals(404, send("GET", base + "nojob/", null).statusCode());
    }

    @Test
    void refusesAHomeWhoseDbcaIsNotExecutable(@TempDir Path conf) throws Exception {
        // Writes the dbca script without setting execute permission, so the server is expected to
        // refuse the job with 403.
        Files.writeString(Files.createDirectories(conf.resolve("home/bin")).resolve("dbca"), "#!/bin/sh\n");
        Server home = TestServer.start(conf, "oracle.base=" + conf, "oracle.home=" + conf.resolve("home"));
        // The second server is stopped in finally so a failing assertion does not leave it
        // running.
        try {
            assertEquals(403, send("POST", TestServer.url(home) + "/environment/dbca/jobs/", "{\"operation\":\"CREATE\",\"global_database_name\":\"orcl\","
                + "\"template_name\":\"General.dbc\",\"sys_user_password\":\"a\",\"system_user_password\":\"b\"}").statusCode());
        } finally {
            home.stop();
        }
    }

    private static HttpResponse<String> send(String method, String uri, String body) throws Exception {
        return TestServer.send(method, uri, body, "Content-Type", "application/json");
    }
}
