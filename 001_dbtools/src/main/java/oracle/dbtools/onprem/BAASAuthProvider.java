package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.SecureEntropy;

/**
 * Signs a user in through an identity provider: the provider's credentials, and the protocol that
 * reads the user's details from the provider's answer.
 */
class BAASAuthProvider {
    private static final String PASSWORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&*+-=?@^_~";

    protected final BAASSecretHandler credentials;
    protected final AuthProtocol protocol;

    BAASAuthProvider(BAASSecretHandler credentials, AuthProtocol protocol) {
        this.credentials = credentials;
        this.protocol = protocol;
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
        SAML_ASSERTION
    }
}
