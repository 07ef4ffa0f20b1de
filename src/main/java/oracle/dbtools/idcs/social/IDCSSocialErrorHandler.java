package oracle.dbtools.idcs.social;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the details of a social account that the identity service posts to the app's error page
 * when no user has the account (userData): base64url of a 16-byte IV and the AES/CBC/PKCS5
 * ciphertext of the JSON details, keyed with the first 16 bytes of the SHA-256 of the app's client
 * secret.
 */
public class IDCSSocialErrorHandler {
	private final String clientSecret;

	public IDCSSocialErrorHandler(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * @param errorCtx - the userData the identity service posted
	 * @return the account's userName, email, givenName and familyName (if it has one); null if
	 *         errorCtx cannot be read
	 */
	public JsonObject handleSocialError(String errorCtx) {
		try {
			byte[] data = Base64.getUrlDecoder().decode(errorCtx);
			byte[] key = MessageDigest.getInstance("SHA-256").digest(clientSecret.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
			byte[] details = cipher.doFinal(data, 16, data.length - 16);
			return Json.createReader(new ByteArrayInputStream(details)).readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
