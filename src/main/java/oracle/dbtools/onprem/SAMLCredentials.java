/*
 * Immutable holder for one SAML identity provider's settings, built by OnPremSecretHandlerProvider
 * with the secret name as idpName. SAMLAuthProvider verifies signatures against certificate, given
 * as PEM or bare base64, and requires entityID as an Audience of the assertion.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

public class SAMLCredentials implements BAASSecretHandler {
    private final String idpName;
    private final String entityID;
    private final String SSOurl;
    private final String certificate;
    private final String serviceEntityID;

    public SAMLCredentials(String idpName, String entityID, String SSOurl, String certificate, String serviceEntityID) {
        this.entityID = entityID;
        this.SSOurl = SSOurl;
        this.certificate = certificate;
        this.serviceEntityID = serviceEntityID;
        this.idpName = idpName;
    }

    public String getIdpName() {
        return idpName;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getSSOurl() {
        return SSOurl;
    }

    public String getCertificate() {
        return certificate;
    }

    public String getServiceEntityID() {
        return serviceEntityID;
    }
}
