/*
 * Database and protocol helper used by both sign-in servlets. isActive and registerUser each run
 * an anonymous PL/SQL block over the injected connection; the block returns a numeric status and
 * JSON text. A status of 200 means success, and any other status is thrown as
 * BAASVerifier.Exception with the text as its message. getCredentials picks a secret-store adapter
 * by method prefix and loads that provider's credentials. initiateRedirect and handleSAML turn
 * those credentials into an authorization URL or an auto-posting SAML form. Callers must pass
 * credentials of the type that matches the method, because each path casts them.
 */
package oracle.dbtools.baas.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.onprem.OAuthCredentials;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremSecretHandlerProvider;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

public class BAASSocialFlowDriver {
    private final Connection conn;
    private final CryptoAgent crypto;
    private final Log log;

    /**
     * Package-private; the servlets in this package each build their own instance around their
     * injected connection.
     */
    BAASSocialFlowDriver(Connection conn, CryptoAgent crypto, Log log) {
        this.conn = conn;
        this.crypto = crypto;
        this.log = log;
    }

    /**
     * Returns true only when the procedure reports status 200 and its JSON has "active" equal to
     * 1. For example, {"active":1} gives true and {"active":0} gives false.
     */
    public boolean isActive(String projectId, String idpName) throws BAASVerifier.Exception {
        int status = 0;
        String response = "";
        // The parameter indexes follow the placeholder order in CHECK_ACTIVE_PLSQL: project id,
        // method, status out, response out.
        try (CallableStatement stmt = conn.prepareCall(CHECK_ACTIVE_PLSQL)) {
            stmt.setString(1, projectId);
            stmt.setString(2, idpName);
            stmt.registerOutParameter(3, java.sql.Types.NUMERIC);
            stmt.registerOutParameter(4, java.sql.Types.CHAR);
            stmt.execute();
            status = stmt.getInt(3);
            response = stmt.getString(4);
        } catch (SQLException e) {
            log.warning(e.getMessage());
            // SQL failures reach the caller only as a generic 500; the driver message goes to the
            // log.
            throw new BAASVerifier.Exception(500, "Error checking IdP Status");
        }

        int result = 0;
        if (status == 200) {
            try (StringReader reader = new StringReader(response)) {
                JsonReader jsonReader = Json.createReader(reader);
                JsonObject jsonObject = jsonReader.readObject();
                result = jsonObject.getInt("active");
            }
        } else {
            // A status other than 200 is passed up unchanged, with the procedure's JSON text as
            // the message.
            throw new BAASVerifier.Exception(status, response);
        }
        return (result == 1);
    }

    public BAASSecretHandler getCredentials(String idpName) throws BAASSecretHandlerProvider.GetException {
        BAASSecretStoreAdapter adapter;
        // saml_ methods use the SAML adapter. Every other name, including oidc_ and the social
        // names, uses the on-prem adapter.
        if (idpName.startsWith("saml_")) {
            adapter = new SAMLSecretStoreAdapter(crypto);
        } else {
            adapter = new OnPremSecretStoreAdapter(crypto);
        }
        OnPremSecretHandlerProvider handler = new OnPremSecretHandlerProvider(conn, adapter, log, idpName);
        return handler.getHandler();
    }

    /**
     * Fixed provider names are matched exactly, and oidc_ names by prefix. Anything else falls
     * through to null.
     */
    public String initiateRedirect(String idpName, BAASSecretHandler credential, String callbackUrl, Map<String, String> sessionMap) {
        switch (idpName) {
            case "google":
                OAuthCredentials cred = (OAuthCredentials) credential;
                // Placeholders are replaced as plain text; each value is inserted exactly as
                // given.
                return GOOGLE_URI
                        .replace("{clientId}", cred.getClientId())
                        .replace("{redirectUri}", callbackUrl)
                        .replace("{state}", sessionMap.get("state"));
            case "facebook":
                OAuthCredentials cred2 = (OAuthCredentials) credential;
                return FACEBOOK_URI
                        .replace("{clientId}", cred2.getClientId())
                        .replace("{redirectUri}", callbackUrl)
                        .replace("{state}", sessionMap.get("state"));
            case "github":
                OAuthCredentials cred3 = (OAuthCredentials) credential;
                return GITHUB_URI
                        .replace("{clientId}", cred3.getClientId())
                        .replace("{redirectUri}", callbackUrl)
                        .replace("{state}", sessionMap.get("state"));
            default:
                if (idpName.startsWith("oidc_")) {
                    OIDCCredentials clientCredentials = (OIDCCredentials) credential;
                    String encodedRedirectUri;
                    try {
                        // OIDC is the only branch that URL-encodes the callback. For example, ':'
                        // becomes %3A and '/' becomes %2F.
                        encodedRedirectUri = URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        encodedRedirectUri = "";
                    }
                    // The authorization endpoint is the stored issuer URL with "/authorize"
                    // appended. The nonce comes from sessionMap, where the servlet puts it only
                    // for oidc_ methods.
                    return clientCredentials.getIssuerURL()+"/authorize?"+
                            "response_type=code&"+
                            "client_id="+clientCredentials.getClientId()+"&"+
                            "redirect_uri="+encodedRedirectUri+"&"+
                            "scope=openid%20profile%20email&"+ //scope
                            "state="+sessionMap.get("state")+"&"+
                            "nonce="+sessionMap.get("nonce");
                }
        }
        return null;
    }

    /**
     * Builds a SAML 2.0 AuthnRequest for the HTTP-POST binding. Its ID is the caller's
     * samlRequestId, its IssueInstant is the current UTC instant, and both the destination and the
     * form target are the stored SSO URL.
     */
    public String handleSAML(BAASSecretHandler credential, String callbackUrl, Map<String, String> sessionMap) {
        SAMLCredentials clientCredentials = (SAMLCredentials) credential;

        String issueInstant = Instant.now().toString();
        String samlRequest = "<samlp:AuthnRequest " +
                "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" " +
                "ID=\"" + sessionMap.get("samlRequestId") + "\" " +
                "Version=\"2.0\" " +
                "IssueInstant=\"" + issueInstant + "\" " +
                "Destination=\"" + clientCredentials.getSSOurl() + "\" " +
                "AssertionConsumerServiceURL=\"" + callbackUrl + "\" " +
                "ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\">" +
                "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + clientCredentials.getEntityID() + "</saml:Issuer>" +
                "</samlp:AuthnRequest>";


        // The HTTP-POST binding carries plain Base64 of the XML bytes, with no compression.
        String base64Request = Base64.getEncoder().encodeToString(samlRequest.getBytes(StandardCharsets.UTF_8));
        // The onload handler submits the form at once, so the browser posts SAMLRequest and
        // RelayState (the session state) to the IdP without user action.
        return """
            <html>
            <body onload="document.forms[0].submit()">
            <form method="POST" action="%s">
            <input type="hidden" name="SAMLRequest" value="%s" />
            <input type="hidden" name="RelayState" value="%s"/>
            </form>
            </body>
            </html>""".formatted(clientCredentials.getSSOurl(), base64Request, sessionMap.get("state"));
    }

    /**
     * Sends the profile JSON text and the project id to the sign-in procedure. On status 200 it
     * returns the procedure's JSON response as an object; any other status is thrown with that
     * text.
     */
    public JsonObject registerUser(String projectId, JsonObject profile) throws BAASVerifier.Exception {
        int result = 0;
        String jsonResponse = "";
        try (CallableStatement stmt = conn.prepareCall(SOCIAL_SIGNIN_PLSQL)) {
            stmt.setString(1, profile.toString());
            stmt.setString(2, projectId);
            stmt.registerOutParameter(3, java.sql.Types.NUMERIC);
            stmt.registerOutParameter(4, java.sql.Types.CHAR);
            log.finest("Start register execution");
            stmt.execute();
            log.finest("register execution completed");
            result = stmt.getInt(3);
            jsonResponse = stmt.getString(4);
        } catch (SQLException e) {
            log.warning(e.getMessage());
            throw new BAASVerifier.Exception(500, "Error signing user through IdP");
        }
        if (result != 200) {
            throw new BAASVerifier.Exception(result, jsonResponse);
        }
        try (StringReader reader = new StringReader(jsonResponse)) {
            JsonReader jsonReader = Json.createReader(reader);
            return jsonReader.readObject();
        }
    }

    /**
     * Placeholders, in order: project id, method name, status out, and the stringified
     * json_object_t response out.
     */
    private static final String CHECK_ACTIVE_PLSQL = new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   l_method     varchar2(60) := ?;")
            .append("   status     number; ")
            .append(" begin ")
            .append("  OBAAS.OBAAS_CONSOLE_GETAUTHPROFILE(project_id, l_method, l_response, status);")
            .append("  ? := status ;")
            .append("  ? := l_response.stringify; ")
            .append(" end; ")
            .toString();

    /**
     * Placeholders, in order: profile body, project id, status out, response out. The body is cast
     * to RAW inside the block before the call.
     */
    private static final String SOCIAL_SIGNIN_PLSQL = new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   l_body     varchar2(3000) := ?;")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   status     number; ")
            .append(" begin ")
            .append("   obaas.OBAAS_AUTH_SOCIALSIGNIN(")
            .append("                                 project_id, ")
            .append("                                 utl_raw.cast_to_raw(l_body),")
            .append("                                 l_response,")
            .append("                                  status ); ")
            .append("   ? := status; ")
            .append("   ? := l_response.stringify; ")
            .append(" end; ")
            .toString();

    /**
     * The google, facebook and github templates each carry {clientId}, {redirectUri} and {state}
     * placeholders, which initiateRedirect fills in. Their scopes are fixed here.
     */
    private static final String GOOGLE_URI = "https://accounts.google.com/o/oauth2/auth?" +
            "scope=openid%20email%20profile&" +
            "response_type=code&" +
            "client_id={clientId}&" +
            "redirect_uri={redirectUri}&" +
            "state={state}";

    private static final String FACEBOOK_URI = "https://www.facebook.com/v23.0/dialog/oauth?" +
            "scope=email,public_profile&" +
            "client_id={clientId}&" +
            "redirect_uri={redirectUri}&" +
            "state={state}";

    private static final String GITHUB_URI = "https://github.com/login/oauth/authorize?" +
            "scope=read:user,user:email&" +
            "client_id={clientId}&" +
            "redirect_uri={redirectUri}&" +
            "state={state}";
}
