package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Signs a user in through an identity provider: the provider's credentials, and the protocol that
 * reads the user's details from the provider's answer.
 */
public class BAASAuthProvider {
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&*+-=?@^_~";

    protected final BAASSecretHandler credentials;
    protected final AuthProtocol protocol;

    BAASAuthProvider(BAASSecretHandler credentials, AuthProtocol protocol) {
        this.credentials = credentials;
        this.protocol = protocol;
    }

    /**
     * The provider of a sign-in that comes back from the provider named by the session's "method":
     * for saml_&lt;name&gt; the answer is the SAML response, for the others the authorization code.
     *
     * @param session the sign-in's session data, as BAASIDPServlet keeps it
     */
    public static BAASAuthProvider of(BAASSecretHandler credentials, JsonObject session, String answer, Log log) {
        if (session.getString("method").startsWith("saml_")) {
            return new SAMLAuthProvider((SAMLCredentials) credentials,
                    new SAMLAuthProvider.SAMLAssertion(answer, Map.of("samlRequestId", session.getString("requestId"), "redirecturi", session.getString("redirecturi")), log));
        }
        return new OAuthAuthProvider((OAuthCredentials) credentials, new OAuthAuthProvider.AuthorizationCode(answer, session, log));
    }

    /**
     * @return the user's details from the provider's answer: first_name, last_name, email, password, iss
     */
    public JsonObject getUserDetails() throws AuthProtocolException {
        return protocol.getUserDetails(credentials);
    }

    /**
     * @return a random password of 24 characters, for a user who signs in through a provider
     */
    static String generatePassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            password.append(PASSWORD_CHARACTERS.charAt(SecureEntropy.getInstance().secureRandom().nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }

    interface AuthProtocol {
        /**
         * @return the user's details: first_name, last_name, email, password, iss
         */
        JsonObject getUserDetails(BAASSecretHandler secret) throws AuthProtocolException;
    }

    enum Protocol {
        SAML_ASSERTION,
        AUTHORIZATION_CODE
    }
}
