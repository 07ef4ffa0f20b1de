/*
 * Adds the issuer URL to OAuth credentials; the sign-in flow appends "/token" to it to get the
 * token endpoint.
 */
package oracle.dbtools.onprem;

public class OIDCCredentials extends OAuthCredentials {
    private final String issuerURL;

    public OIDCCredentials(String idpName, String clientId, String clientSecret, String issuerURL) {
        super(idpName, clientId, clientSecret);
        this.issuerURL = issuerURL;
    }

    public String getIssuerURL() {
        return issuerURL;
    }
}
