/*
 * Secret-store adapter for SAML configurations that gives the base adapter, built with the
 * supplied CryptoAgent, the field names it treats as confidential.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

public class SAMLSecretStoreAdapter extends BAASSecretStoreAdapter {

    public SAMLSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }


    @Override
    protected String[] returnConfidentialFields() {
        return CRED_FIELDS;
    }


    /**
     * These are the same keys OnPremSecretHandlerProvider reads for saml_ credentials.
     */
    private static final String[] CRED_FIELDS = new String[]{
            "entityID",
            "SSOurl",
            "certificate",
            "serviceEntityID",
    };
}
