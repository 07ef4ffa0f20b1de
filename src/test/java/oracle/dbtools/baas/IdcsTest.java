package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.io.InputStream;
import java.io.StringReader;
import java.net.CookieManager;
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
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.identity.IdentityService;

/**
 * The identity service endpoints, against the identity service stand-in of conf/identity.properties
 * (on a free port, which the seeded project's app is pointed at, and it at this server).
 */
class IdcsTest extends BaasServer {
    static IdentityService identity;
    static String domain;
    static String panel;

    @BeforeAll
    static void startIdentityService() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("conf/identity.properties"))) {
            properties.load(in);
        }
        properties.setProperty("port", "0");
        properties.setProperty("app.demo-app.redirect", root + "/_/baas-services/idm/idcs/demo-project/social");
        properties.setProperty("app.demo-app.error", root + "/_/baas-services/idm/idcs/demo-project/error");
        identity = IdentityService.start(properties);
        domain = "http://localhost:" + identity.port();
        try (Connection db = DriverManager.getConnection("jdbc:standin:baas")) {
            db.createStatement().execute("update OBAAS_IDCS_APPS set DOMAIN_URL = '" + domain + "'");
            db.createStatement().execute("update OBAAS_CREDENTIALS set CREDENTIAL = replace(CREDENTIAL, 'http://localhost:8090', '" + domain + "')");
        }
        panel = root + "/_/baas-panel/idcs/demo-project";
    }

    @AfterAll
    static void stopIdentityService() {
        identity.stop();
    }

    @Test
    void setupCreatesAnAppAndAnswersItEncrypted() throws Exception {
        JsonObject app = json(send("POST", panel + "/setup", "{\"domain\":\"" + domain + "\",\"access_token\":\"demo-admin-token\"}").body());

        assertEquals(domain, app.getString("domainURL"));
        assertTrue(app.getString("clientSecret").length() > 40);
        assertEquals(500, send("POST", panel + "/setup", "{\"domain\":\"" + domain + "\",\"access_token\":\"x\"}").statusCode());
        assertEquals(400, send("POST", panel + "/setup", "{}").statusCode());
    }

    @Test
    void consoleManagesUsersPasswordPolicyAndProviders() throws Exception {
        String uuid = json(send("POST", panel + "/user", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\",\"password\":\"p\"}").body()).getString("UUID");

        assertEquals("Anna", json(send("PUT", panel + "/user?username=" + uuid, "{\"FIRST_NAME\":\"Anna\"}").body()).getString("FIRST_NAME"));
        assertEquals(200, send("PUT", panel + "/user/status?username=" + uuid, "{\"active\":false}").statusCode());
        JsonObject found = json(send("GET", panel + "/user?filter=ann", null).body());
        assertEquals(1, found.getInt("totalResults"));
        assertEquals("true", found.getJsonArray("users").getJsonObject(0).getString("DISABLE"));
        assertEquals(200, send("PUT", panel + "/user/resetpwd?username=ann%40example.com", null).statusCode());
        assertEquals(404, send("PUT", panel + "/user/resetpwd?username=bob%40example.com", null).statusCode());
        assertEquals(200, send("DELETE", panel + "/user?username=" + uuid, null).statusCode());
        assertEquals(404, send("DELETE", panel + "/user?username=" + uuid, null).statusCode());

        assertEquals("yes", json(send("POST", panel + "/pwdpolicy", "{\"max_pwd_len\":30,\"upper_case\":\"no\",\"lower_case\":\"no\",\"num_char\":\"no\",\"special_num\":\"yes\"}").body()).getString("special_num"));
        assertEquals(30, json(send("GET", panel + "/pwdpolicy", null).body()).getInt("max_pwd_len"));

        assertEquals(404, send("GET", panel + "/signmethod?smethod=github", null).statusCode());
        send("POST", panel + "/signmethod?smethod=github", "{\"ci\":\"c\",\"cs\":\"s\",\"active\":1}");
        send("POST", panel + "/signmethod?smethod=epw", "{\"ci\":\"\",\"cs\":\"\",\"active\":0}");
        assertEquals("{\"ci\":\"c\",\"cs\":\"s\",\"active\":1}", send("GET", panel + "/signmethod?smethod=github", null).body());
        assertEquals(0, json(send("GET", panel + "/signmethod?smethod=*", null).body()).getJsonObject("epw").getInt("active"));
    }

    @Test
    void socialSignInRegistersANewAccountThenSignsItIn() throws Exception {
        send("POST", panel + "/signmethod?smethod=google", "{\"ci\":\"c\",\"cs\":\"s\",\"active\":1}");
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String social = root + "/_/baas-services/idm/idcs/demo-project/social";

        String registered = post(browser, signIn(browser, social + "?method=google-idcs&apiKey=App&device=web", "carol@example.com"));
        assertTrue(registered.contains("window.opener.postMessage('{\\x22access_token\\x22"), registered);

        HttpResponse<String> signedIn = browser.send(form(signIn(browser, social + "?method=google-idcs&apiKey=App&device=mobile", "carol@example.com")),
            HttpResponse.BodyHandlers.ofString());
        assertTrue(signedIn.headers().firstValue("Location").orElseThrow().startsWith("baasmobileapp://nodata?resp={\"access_token\""));
        String toErrorPage = signIn(browser, social + "?method=google-idcs&apiKey=App&device=web", "carol@example.com").replace("/social\"", "/error\"");
        assertTrue(post(browser, toErrorPage).contains("access_token"));
        assertEquals(500, browser.send(HttpRequest.newBuilder(URI.create(social + "?method=nope&apiKey=App&device=web")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /** Starts a social sign-in and signs in at the identity service with the email: the page it posts back. */
    private static String signIn(HttpClient browser, String start, String email) throws Exception {
        String page = browser.send(HttpRequest.newBuilder(URI.create(start)).build(), HttpResponse.BodyHandlers.ofString()).body();
        StringBuilder fields = new StringBuilder("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        for (Matcher field = Pattern.compile("addParamValues\\(myform, '([^']*)', '([^']*)'\\)").matcher(page); field.find();) {
            fields.append('&').append(field.group(2)).append('=').append(URLEncoder.encode(field.group(1), StandardCharsets.UTF_8));
        }
        assertTrue(fields.toString().contains("idpName=google-idcs"), page);
        return post(HttpClient.newHttpClient(), domain + "/sso/v1/sdk/secure/idp\n" + fields);
    }

    /** Posts the form of the page (its action, its hidden fields), or of "action\nfields". */
    private static String post(HttpClient client, String page) throws Exception {
        return client.send(form(page), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static HttpRequest form(String page) {
        String action;
        StringBuilder fields = new StringBuilder();
        if (page.contains("\n") && !page.contains("<")) {
            action = page.substring(0, page.indexOf('\n'));
            fields.append(page.substring(page.indexOf('\n') + 1));
        } else {
            Matcher form = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
            assertTrue(form.find(), page);
            action = form.group(1);
            for (Matcher field = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page); field.find();) {
                fields.append(fields.length() == 0 ? "" : "&").append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), StandardCharsets.UTF_8));
            }
        }
        assertNotEquals("", action);
        return HttpRequest.newBuilder(URI.create(action)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build();
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }
}
