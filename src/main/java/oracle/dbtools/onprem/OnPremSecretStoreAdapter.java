/*
 * Supplies the parent secret store adapter with its confidential field names and passes the
 * CryptoAgent straight through.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

public class OnPremSecretStoreAdapter extends BAASSecretStoreAdapter {

    public OnPremSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }


    @Override
    protected String[] returnConfidentialFields() {
        return CRED_FIELDS;
    }


    /**
     * The array is returned uncopied and is shared by every instance.
     */
    private static final String[] CRED_FIELDS = new String[]{
            "ci",
            "cs",
    };
}
