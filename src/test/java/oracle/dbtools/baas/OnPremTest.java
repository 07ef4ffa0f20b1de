/*
 * Exercises the on-premises sign-in methods of demo-project. The /_/baas-panel/idm console stores
 * and reads provider settings, and socialidp under base starts a sign-in that returns at
 * base/callback. The OIDC and SAML tests use the identity service at domain as issuer and as
 * identity provider. They first create users there through the idcs panel, then follow each
 * redirect and posted form by hand through the helpers below. users counts the project's
 * OBAAS_USERS rows for an email directly in the database, which shows whether a sign-in registered
 * someone.
 */
package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;

import org.junit.jupiter.api.Test;

/**
 * The on-premises sign-in methods: the console stores a provider's credentials (encrypted) and
 * reads them back; the sign-in starts at an active provider and ends at the callback, which signs
 * the user in to the project, through the identity service stand-in as OpenID Connect issuer and
 * as SAML identity provider.
 */
class OnPremTest extends BaasServer {

    @Test
    void storedProvidersStartSignIns() throws Exception {
        String methods = root + "/_/baas-panel/idm/demo-project/signmethod?smethod=";

        assertEquals(404, send("GET", methods + "github", null).statusCode());
        assertEquals(200, send("POST", methods + "github", "{\"ci\":\"gh-id\",\"cs\":\"gh-secret\",\"active\":1}").statusCode());
        assertEquals("{\"ci\":\"gh-id\",\"cs\":\"gh-secret\",\"active\":1}", send("GET", methods + "github", null).body());
        // The stored CREDENTIAL must not contain gh-, the prefix of both the id and the secret
        // sent above.
        try (Connection db = DriverManager.getConnection("jdbc:standin:baas");
             ResultSet stored = db.createStatement().executeQuery("select CREDENTIAL from OBAAS_CREDENTIALS where NAME = 'github'")) {
            assertTrue(stored.next());
            assertFalse(stored.getString(1).contains("gh-"), stored.getString(1));
        }
        // epw stores nothing but active. An unrecognised method name gives 400, and a project
        // other than demo-project gives 403.
        send("POST", methods + "epw", "{\"active\":1}");
        assertEquals("{\"active\":1}", send("GET", methods + "epw", null).body());
        assertEquals(400, send("POST", methods + "other", "{}").statusCode());
        assertEquals(403, send("GET", methods.replace("demo-project", "nobody") + "epw", null).statusCode());

        String start = base + "/socialidp?apiKey=app&device=web&method=";
        // The github start is a 302 to the GitHub authorize URL carrying the stored client id, the
        // callback under base and a state. Only the part up to state= is fixed, since the state
        // value varies.
        HttpResponse<String> github = send("GET", start + "github", null);
        assertEquals(302, github.statusCode());
        assertTrue(github.headers().firstValue("Location").orElseThrow().startsWith("https://github.com/login/oauth/authorize?scope=read:user,user:email&client_id=gh-id&redirect_uri="
            + base + "/callback&state="));
        send("POST", methods + "saml_corp", "{\"entityID\":\"idp\",\"SSOurl\":\"https://idp.example.com/sso\",\"certificate\":\"c\",\"serviceEntityID\":\"sp\",\"active\":1}");
        // A SAML provider answers a page with a POST form to its SSOurl, not a redirect. Once
        // stored with active 0, starting it gives 403.
        assertTrue(send("GET", start + "saml_corp", null).body().contains("<form method=\"POST\" action=\"https://idp.example.com/sso\">"));
        send("POST", methods + "saml_corp", "{\"entityID\":\"idp\",\"SSOurl\":\"https://idp.example.com/sso\",\"certificate\":\"c\",\"serviceEntityID\":\"sp\",\"active\":0}");
        assertEquals(403, send("GET", start + "saml_corp", null).statusCode());
    }

    @Test
    void oidcSignInRefusesAnInactiveUserRegistersTheUserThenFindsIt() throws Exception {
        // The issuer is the identity service's /oauth2/v1 endpoint, with demo-app as the client.
        send("POST", root + "/_/baas-panel/idm/demo-project/signmethod?smethod=oidc_demo",
            "{\"ci\":\"demo-app\",\"cs\":\"demo-app-secret\",\"issuerURL\":\"" + domain + "/oauth2/v1\",\"active\":1}");
        identityUser("dana@example.com");
        // fay is disabled at the identity service before she signs in. Her sign-in gives 400 and
        // adds no project user.
        String inactive = identityUser("fay@example.com");
        send("PUT", root + "/_/baas-panel/idcs/demo-project/user/status?username=" + inactive, "{\"active\":false}");
        assertEquals(400, oidcSignIn("web", "fay@example.com", "Fay").statusCode());
        assertEquals(0, users("fay@example.com"));

        String web = oidcSignIn("web", "dana@example.com", "Dana").body();
        assertTrue(web.contains("window.opener.postMessage('{\\x22email\\x22:\\x22dana@example.com\\x22,\\x22first_name\\x22:\\x22Dana\\x22"), web);
        // The web answer posts the user JSON to the opener, restricted to window.location.origin.
        assertTrue(web.contains("', window.location.origin)"), web);
        // The token is taken from the escaped script, after access_token\x22:\x22.
        Matcher token = Pattern.compile("access_token\\\\x22:\\\\x22(\\w+)").matcher(web);
        assertTrue(token.find(), web);
        // For example, a root ending in /demo becomes /baas-realtime/demo?authToken=. The real
        // token gets 404 there, while an unknown token gets 401.
        String realtime = root.replace("/demo", "/baas-realtime/demo?authToken=");
        assertEquals(404, send("GET", realtime + token.group(1), null).statusCode());
        assertEquals(401, send("GET", realtime + "other", null).statusCode());

        // Signing in again with givenName Dee still yields first_name Dana and one user row. So
        // the existing user is found, and its name is not overwritten.
        HttpResponse<String> mobile = oidcSignIn("mobile", "dana@example.com", "Dee");
        String location = mobile.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("baasmobileapp://nodata?resp="), location);
        assertTrue(URLDecoder.decode(URI.create(location).getRawQuery().substring(5), StandardCharsets.UTF_8)
            .startsWith("{\"email\":\"dana@example.com\",\"first_name\":\"Dana\""), location);
        assertEquals(1, users("dana@example.com"));
    }

    @Test
    void samlSignInRegistersTheUserAndRefusesForeignOrAlteredResponsesAndUnknownStates() throws Exception {
        // The response is obtained while saml_demo is stored for the entity ID other-project.
        // After the provider is stored again for demo-project, that response is refused with 400.
        samlProvider("other-project");
        identityUser("erin@example.com");
        String foreign = samlResponse("erin@example.com");
        samlProvider("demo-project");
        assertEquals(400, HttpClient.newHttpClient().send(form(foreign), HttpResponse.BodyHandlers.ofString()).statusCode());
        String response = samlResponse("erin@example.com");
        // A fresh response is accepted once, and replaying the same posted form gives 400.
        String answer = post(HttpClient.newHttpClient(), response);
        assertTrue(answer.contains("window.opener.postMessage('{\\x22email\\x22:\\x22erin@example.com\\x22"), answer);
        assertEquals(400, HttpClient.newHttpClient().send(form(response), HttpResponse.BodyHandlers.ofString()).statusCode());

        String page = samlResponse("erin@example.com");
        Matcher signed = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(signed.find(), page);
        // SAMLResponse is Base64 text. It is decoded, erin@ is swapped for mallory@, and it is
        // re-encoded into the same form. That altered response gives 400 and creates no mallory
        // user.
        String altered = new String(Base64.getDecoder().decode(signed.group(1)), StandardCharsets.UTF_8).replace("erin@", "mallory@");
        HttpResponse<String> refused = HttpClient.newHttpClient().send(form(page.replace(signed.group(1),
            Base64.getEncoder().encodeToString(altered.getBytes(StandardCharsets.UTF_8)))), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, refused.statusCode(), refused.body());
        // A callback with a state the server never issued gives 400.
        assertEquals(400, send("GET", base + "/callback?state=unknown&code=c", null).statusCode());
        assertEquals(1, users("erin@example.com"));
        assertEquals(0, users("mallory@example.com"));
    }

    /** Stores saml_demo, the identity service stand-in, for the service provider of the entity ID. */
    private static void samlProvider(String entityID) throws Exception {
        // Stores the identity service's /saml/sso as SSO URL, its certificate read from
        // /saml/certificate, and /saml as the service entity ID.
        send("POST", root + "/_/baas-panel/idm/demo-project/signmethod?smethod=saml_demo", Json.createObjectBuilder().add("entityID", entityID)
            .add("SSOurl", domain + "/saml/sso").add("certificate", send("GET", domain + "/saml/certificate", null).body())
            .add("serviceEntityID", domain + "/saml").add("active", 1).build().toString());
    }

    /** Makes the user of the email at the identity service through the console: its UUID. */
    private static String identityUser(String email) throws Exception {
        return json(send("POST", root + "/_/baas-panel/idcs/demo-project/user", "{\"first_name\":\"A\",\"last_name\":\"B\",\"email\":\"" + email
            + "\",\"password\":\"p\"}").body()).getString("UUID");
    }

    /** Starts a sign-in through oidc_demo and signs in at the issuer: the callback's answer. */
    private static HttpResponse<String> oidcSignIn(String device, String email, String givenName) throws Exception {
        String authorize = send("GET", base + "/socialidp?apiKey=App&method=oidc_demo&device=" + device, null).headers().firstValue("Location").orElseThrow();
        HttpResponse<String> back = HttpClient.newHttpClient().send(form(authorize.replaceFirst("\\?", "\n") + "&email="
            + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&givenName=" + givenName + "&familyName=Lee"), HttpResponse.BodyHandlers.ofString());
        // The issuer's Location leads back to the callback, and the callback's own response is
        // returned without being followed.
        return send("GET", back.headers().firstValue("Location").orElseThrow(), null);
    }

    /** Starts a sign-in through saml_demo and signs in at the identity provider: the page that posts its response to the callback. */
    private static String samlResponse(String email) throws Exception {
        // The start page's hidden fields, plus the email, are posted to the identity service's
        // /saml/sso. Its answer is the page that posts the response to the callback.
        String request = send("GET", base + "/socialidp?apiKey=App&device=web&method=saml_demo", null).body();
        return post(HttpClient.newHttpClient(), domain + "/saml/sso\n" + fields(request) + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
    }

    private static int users(String email) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:standin:baas");
             PreparedStatement query = db.prepareStatement("select count(*) from OBAAS_USERS where PROJECT_ID = 'demo-project' and EMAIL = ?")) {
            query.setString(1, email);
            try (ResultSet count = query.executeQuery()) {
                // count(*) always returns exactly one row, so the result of next() needs no check.
                count.next();
                return count.getInt(1);
            }
        }
    }
}
