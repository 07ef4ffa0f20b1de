package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.TestServer;
import standin.identity.IdentityService;

/**
 * Starts the server with the shipped conf/ (on a free port) for the tests of the BAAS servlets;
 * {@link #root} is the URL of the schema alias demo, {@link #base} the seeded project's under
 * /_/baas-services/idm/onprem/. Beside it, the identity service stand-in of conf/identity.properties
 * (on a free port, {@link #domain}), which the seeded project's app is pointed at, and it at this
 * server.
 */
abstract class BaasServer {
    static Server server;
    static String root;
    static String base;
    static IdentityService identity;
    static String domain;

    @BeforeAll
    static void start(@TempDir Path conf) throws Exception {
        server = TestServer.start(conf);
        root = TestServer.url(server);
        base = root + "/_/baas-services/idm/onprem/demo-project";
        Properties properties = properties("conf/identity.properties");
        properties.setProperty("port", "0");
        properties.setProperty("app.demo-app.redirect", root + "/_/baas-services/idm/idcs/demo-project/social");
        properties.setProperty("app.demo-app.error", root + "/_/baas-services/idm/idcs/demo-project/error");
        identity = IdentityService.start(properties);
        domain = "http://localhost:" + identity.port();
        // The pool's URL, so that its seed runs if this is the first connection.
        try (Connection db = DriverManager.getConnection(properties("conf/settings.properties").getProperty("pool.baas.url"));
             PreparedStatement apps = db.prepareStatement("update OBAAS_IDCS_APPS set DOMAIN_URL = ?");
             PreparedStatement credentials = db.prepareStatement("update OBAAS_CREDENTIALS set CREDENTIAL = regexp_replace(CREDENTIAL, 'http://localhost:[0-9]+', ?)")) {
            apps.setString(1, domain);
            apps.executeUpdate();
            credentials.setString(1, domain);
            credentials.executeUpdate();
        }
    }

    private static Properties properties(String file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            properties.load(in);
        }
        return properties;
    }

    @AfterAll
    static void stop() throws Exception {
        identity.stop();
        server.stop();
    }

    /** Posts the form of the page (its action, its hidden fields), or of "action\nfields". */
    static String post(HttpClient client, String page) throws Exception {
        return client.send(form(page), HttpResponse.BodyHandlers.ofString()).body();
    }

    static HttpRequest form(String page) {
        String action;
        String fields;
        if (page.contains("\n") && !page.contains("<")) {
            action = page.substring(0, page.indexOf('\n'));
            fields = page.substring(page.indexOf('\n') + 1);
        } else {
            Matcher form = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
            assertTrue(form.find(), page);
            action = form.group(1);
            fields = fields(page);
        }
        assertNotEquals("", action);
        return HttpRequest.newBuilder(URI.create(action)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(fields)).build();
    }

    /** The hidden fields of the page's form, URL-encoded. */
    static String fields(String page) {
        StringBuilder fields = new StringBuilder();
        for (Matcher field = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page); field.find();) {
            fields.append(fields.length() == 0 ? "" : "&").append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), StandardCharsets.UTF_8));
        }
        return fields.toString();
    }

    static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }
}
