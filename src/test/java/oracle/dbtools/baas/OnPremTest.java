package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static oracle.dbtools.entrypoint.TestServer.send;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The on-premises sign-in methods: the console stores a provider's credentials (encrypted) and
 * reads them back; the sign-in starts at an active provider.
 */
class OnPremTest extends BaasServer {

    @Test
    void storedProvidersStartSignIns() throws Exception {
        String methods = root + "/_/baas-panel/idm/demo-project/signmethod?smethod=";

        assertEquals(404, send("GET", methods + "github", null).statusCode());
        assertEquals(200, send("POST", methods + "github", "{\"ci\":\"gh-id\",\"cs\":\"gh-secret\",\"active\":1}").statusCode());
        assertEquals("{\"ci\":\"gh-id\",\"cs\":\"gh-secret\",\"active\":1}", send("GET", methods + "github", null).body());
        try (Connection db = DriverManager.getConnection("jdbc:standin:baas");
             ResultSet stored = db.createStatement().executeQuery("select CREDENTIAL from OBAAS_CREDENTIALS where NAME = 'github'")) {
            assertTrue(stored.next());
            assertFalse(stored.getString(1).contains("gh-"), stored.getString(1));
        }
        send("POST", methods + "epw", "{\"active\":1}");
        assertEquals("{\"active\":1}", send("GET", methods + "epw", null).body());
        assertEquals(400, send("POST", methods + "other", "{}").statusCode());
        assertEquals(403, send("GET", methods.replace("demo-project", "nobody") + "epw", null).statusCode());

        String start = base + "/socialidp?apiKey=app&device=web&method=";
        HttpResponse<String> github = send("GET", start + "github", null);
        assertEquals(302, github.statusCode());
        assertTrue(github.headers().firstValue("Location").orElseThrow().startsWith("https://github.com/login/oauth/authorize?scope=read:user,user:email&client_id=gh-id&redirect_uri="
            + base + "/callback&state="));
        send("POST", methods + "saml_corp", "{\"entityID\":\"idp\",\"SSOurl\":\"https://idp.example.com/sso\",\"certificate\":\"c\",\"serviceEntityID\":\"sp\",\"active\":1}");
        assertTrue(send("GET", start + "saml_corp", null).body().contains("<form method=\"POST\" action=\"https://idp.example.com/sso\">"));
        send("POST", methods + "saml_corp", "{\"entityID\":\"idp\",\"SSOurl\":\"https://idp.example.com/sso\",\"certificate\":\"c\",\"serviceEntityID\":\"sp\",\"active\":0}");
        assertEquals(403, send("GET", start + "saml_corp", null).statusCode());
    }
}
