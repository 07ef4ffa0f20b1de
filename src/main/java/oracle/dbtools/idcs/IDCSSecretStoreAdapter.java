package oracle.dbtools.idcs;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * The key store form of a project's identity service app ({@link IDCSSetup#setupIDCSApps}): its
 * client id and secret are kept encrypted, its domain URL readable.
 */
public class IDCSSecretStoreAdapter extends BAASSecretStoreAdapter {

	public IDCSSecretStoreAdapter(CryptoAgent crypto) {
		super(crypto);
	}

	@Override
	protected String[] returnConfidentialFields() {
		return CRED_FIELDS;
	}

	private static final String[] CRED_FIELDS = new String[] {
			"clientID",
			"clientSecret",
	};
}
