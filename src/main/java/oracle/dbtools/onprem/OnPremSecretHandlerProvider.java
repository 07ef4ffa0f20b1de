/*
 * Turns a stored credential, looked up by its configured secret name, into a typed credential
 * object. getHandler fetches the text through the inherited fetchCredential and parses it as a
 * JSON object. It then picks the type from the name: a saml_ prefix, an oidc_ prefix, the exact
 * name google, or otherwise plain OAuth. The name itself becomes each result's idpName.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

public class OnPremSecretHandlerProvider extends BAASSecretHandlerProvider {
    private final Log log;
    private final String secret;

    public OnPremSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter, Log log, String secret) {
        super(conn, adapter);
        this.log = log;
        this.secret = secret;
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        log.fine("Secret " + secret);

        String config = fetchCredential(secret);
        // The stored text must be a single JSON object; readObject throws on anything else, and
        // each getString below throws when its key is absent or not a string.
        JsonObject authInfo = Json.createReader(new StringReader(config)).readObject();
        if (secret.startsWith("saml_")) {
            String entityID = authInfo.getString("entityID");
            String SSOurl = authInfo.getString("SSOurl");
            String certificate = authInfo.getString("certificate");
            String serviceEntityID = authInfo.getString("serviceEntityID");
            return new SAMLCredentials(secret,entityID, SSOurl, certificate, serviceEntityID);
        } else if (secret.startsWith("oidc_")) {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String issuerURL = authInfo.getString("issuerURL");
            return new OIDCCredentials(secret,clientId, clientSecret, issuerURL);
        } else if (secret.equals("google")) {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String issuerURL = "https://accounts.google.com";
            return new OIDCCredentials(secret, clientId, clientSecret, issuerURL);
        } else {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            return new OAuthCredentials(secret,clientId, clientSecret);
        }
    }
}
