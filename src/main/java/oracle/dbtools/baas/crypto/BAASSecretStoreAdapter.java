package oracle.dbtools.baas.crypto;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Converts credentials (a JSON object) between their plain form and the form they are stored in
 * (the key store form): the same object, with the value of each confidential field encrypted by
 * the {@link CryptoAgent} and given in base64. The other fields, such as "active", stay readable.
 */
public abstract class BAASSecretStoreAdapter {
	private final CryptoAgent crypto;

	protected BAASSecretStoreAdapter(CryptoAgent crypto) {
		this.crypto = crypto;
	}

	/**
	 * @return the names of the fields whose values are kept encrypted
	 */
	protected abstract String[] returnConfidentialFields();

	/**
	 * @param json the credentials, a JSON object in UTF-8
	 * @return the credentials in the key store form
	 */
	public String convertToKeyStore(byte[] json) {
		JsonObject plain = Json.createReader(new ByteArrayInputStream(json)).readObject();
		JsonObjectBuilder stored = Json.createObjectBuilder(plain);
		for (String field : returnConfidentialFields()) {
			if (plain.containsKey(field)) {
				byte[] value = plain.getString(field).getBytes(StandardCharsets.UTF_8);
				stored.add(field, Base64.getEncoder().encodeToString(crypto.encrypt(value)));
			}
		}
		return stored.build().toString();
	}

	/**
	 * @param stored the credentials in the key store form, a JSON object in UTF-8
	 * @return the credentials, a JSON object's text
	 */
	public String convertFromKeyStore(byte[] stored) {
		JsonObject keyStore = Json.createReader(new ByteArrayInputStream(stored)).readObject();
		JsonObjectBuilder plain = Json.createObjectBuilder(keyStore);
		for (String field : returnConfidentialFields()) {
			if (keyStore.containsKey(field)) {
				byte[] value = crypto.decrypt(Base64.getDecoder().decode(keyStore.getString(field)));
				plain.add(field, new String(value, StandardCharsets.UTF_8));
			}
		}
		return plain.build().toString();
	}
}
