/*
 * Immutable holder for one OAuth identity provider's client id and secret, plus the configured
 * name the credential was stored under.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

public class OAuthCredentials implements BAASSecretHandler {
    private final String clientId;
    private final String clientSecret;

    private final String idpName;

    /**
     * idpName comes first here, unlike the field order; OnPremSecretHandlerProvider passes the
     * secret name there.
     */
    public OAuthCredentials(String idpName, String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.idpName = idpName;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getIdpName() {
        return idpName;
    }
}
