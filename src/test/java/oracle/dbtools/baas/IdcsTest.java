/*
 * Tests the identity-service side of demo-project against the local identity service that
 * BaasServer starts at domain. The panel calls go under /_/baas-panel/idcs and the social sign-in
 * under /_/baas-services/idm/idcs. setup registers an app with an admin token. The console test
 * creates, edits, disables, finds, resets and deletes a user, then stores a password policy and
 * several sign-in providers. The social test signs the same email in from web and from mobile. For
 * that, signIn walks through the start page and the identity service's login form, and form and
 * post from BaasServer submit the page that comes back.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The identity service endpoints, against the identity service stand-in.
 */
class IdcsTest extends BaasServer {
    static String panel;

    @BeforeAll
    static void panelUrl() {
        panel = root + "/_/baas-panel/idcs/demo-project";
    }

    @Test
    void setupCreatesAnAppAndAnswersItEncrypted() throws Exception {
        // demo-admin-token succeeds. A different token gives 500, and a body with no fields gives
        // 400.
        JsonObject app = json(send("POST", panel + "/setup", "{\"domain\":\"" + domain + "\",\"access_token\":\"demo-admin-token\"}").body());

        assertEquals(domain, app.getString("domainURL"));
        // Only the secret's length is checked (over 40 characters), not its content.
        assertTrue(app.getString("clientSecret").length() > 40);
        assertEquals(500, send("POST", panel + "/setup", "{\"domain\":\"" + domain + "\",\"access_token\":\"x\"}").statusCode());
        assertEquals(400, send("POST", panel + "/setup", "{}").statusCode());
    }

    @Test
    void consoleManagesUsersPasswordPolicyAndProviders() throws Exception {
        // The UUID from creation serves as the username for the edit, status and delete calls,
        // while resetpwd takes the email instead.
        String uuid = json(send("POST", panel + "/user", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\",\"password\":\"p\"}").body()).getString("UUID");

        assertEquals("Anna", json(send("PUT", panel + "/user?username=" + uuid, "{\"FIRST_NAME\":\"Anna\"}").body()).getString("FIRST_NAME"));
        assertEquals(200, send("PUT", panel + "/user/status?username=" + uuid, "{\"active\":false}").statusCode());
        JsonObject found = json(send("GET", panel + "/user?filter=ann", null).body());
        assertEquals(1, found.getInt("totalResults"));
        // After status active:false, the filter ann finds exactly one user, whose DISABLE field is
        // the string "true", not a boolean.
        assertEquals("true", found.getJsonArray("users").getJsonObject(0).getString("DISABLE"));
        assertEquals(200, send("PUT", panel + "/user/resetpwd?username=ann%40example.com", null).statusCode());
        assertEquals(404, send("PUT", panel + "/user/resetpwd?username=bob%40example.com", null).statusCode());
        // The first delete gives 200 and a second delete of the same UUID gives 404.
        assertEquals(200, send("DELETE", panel + "/user?username=" + uuid, null).statusCode());
        assertEquals(404, send("DELETE", panel + "/user?username=" + uuid, null).statusCode());

        // The POST answers the stored policy, checked here through special_num. The GET then reads
        // max_pwd_len back as a number.
        assertEquals("yes", json(send("POST", panel + "/pwdpolicy", "{\"max_pwd_len\":30,\"upper_case\":\"no\",\"lower_case\":\"no\",\"num_char\":\"no\",\"special_num\":\"yes\"}").body()).getString("special_num"));
        assertEquals(30, json(send("GET", panel + "/pwdpolicy", null).body()).getInt("max_pwd_len"));

        // github has no stored settings at first, so GET gives 404. After the POST, the same JSON
        // comes back as stored, and smethod=* answers an object keyed by provider name.
        assertEquals(404, send("GET", panel + "/signmethod?smethod=github", null).statusCode());
        send("POST", panel + "/signmethod?smethod=github", "{\"ci\":\"c\",\"cs\":\"s\",\"active\":1}");
        send("POST", panel + "/signmethod?smethod=epw", "{\"ci\":\"\",\"cs\":\"\",\"active\":0}");
        assertEquals("{\"ci\":\"c\",\"cs\":\"s\",\"active\":1}", send("GET", panel + "/signmethod?smethod=github", null).body());
        assertEquals(0, json(send("GET", panel + "/signmethod?smethod=*", null).body()).getJsonObject("epw").getInt("active"));
    }

    @Test
    void socialSignInRegistersANewAccountThenSignsItIn() throws Exception {
        send("POST", panel + "/signmethod?smethod=google", "{\"ci\":\"c\",\"cs\":\"s\",\"active\":1}");
        // The CookieManager keeps cookies set by the start request, so they go back with the form
        // posted later, as a browser would send them.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String social = root + "/_/baas-services/idm/idcs/demo-project/social";

        // With device=web the answer is a script that passes the token to the opener window. In
        // it, \x22 is the JavaScript escape for a double quote.
        String registered = post(browser, signIn(browser, social + "?method=google-idcs&apiKey=App&device=web", "carol@example.com"));
        assertTrue(registered.contains("window.opener.postMessage('{\\x22access_token\\x22"), registered);

        // HttpClient does not follow redirects by default, so the Location to the app scheme can
        // be read. Its query is resp= followed by URL-encoded JSON, and substring(5) drops the
        // resp= part.
        HttpResponse<String> signedIn = browser.send(form(signIn(browser, social + "?method=google-idcs&apiKey=App&device=mobile", "carol@example.com")),
            HttpResponse.BodyHandlers.ofString());
        String location = signedIn.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("baasmobileapp://nodata?resp="), location);
        assertTrue(URLDecoder.decode(URI.create(location).getRawQuery().substring(5), StandardCharsets.UTF_8).startsWith("{\"access_token\""), location);
        // The posted-back form is retargeted from /social to /error, and that endpoint also
        // answers with an access_token.
        String toErrorPage = signIn(browser, social + "?method=google-idcs&apiKey=App&device=web", "carol@example.com").replace("/social\"", "/error\"");
        assertTrue(post(browser, toErrorPage).contains("access_token"));
        // An unknown method gives 500.
        assertEquals(500, browser.send(HttpRequest.newBuilder(URI.create(social + "?method=nope&apiKey=App&device=web")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /** Starts a social sign-in and signs in at the identity service with the email: the page it posts back. */
    private static String signIn(HttpClient browser, String start, String email) throws Exception {
        // The start page calls addParamValues(myform, value, name) once per parameter. Group 2 is
        // taken as the name and group 1 as the value, so addParamValues(myform, 'google-idcs',
        // 'idpName') adds idpName=google-idcs.
        String page = browser.send(HttpRequest.newBuilder(URI.create(start)).build(), HttpResponse.BodyHandlers.ofString()).body();
        StringBuilder fields = new StringBuilder("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        for (Matcher field = Pattern.compile("addParamValues\\(myform, '([^']*)', '([^']*)'\\)").matcher(page); field.find();) {
            fields.append('&').append(field.group(2)).append('=').append(URLEncoder.encode(field.group(1), StandardCharsets.UTF_8));
        }
        assertTrue(fields.toString().contains("idpName=google-idcs"), page);
        // Uses the action-newline-fields form that BaasServer.form accepts. It is sent from a
        // fresh client without cookies, and the identity service answers with the page that posts
        // back to this server.
        return post(HttpClient.newHttpClient(), domain + "/sso/v1/sdk/secure/idp\n" + fields);
    }
}
