/*
 * Hashes and checks stored credentials. New hashes use PBKDF2 with HMAC-SHA512 and a random salt,
 * written as the tag, iteration count, Base64 salt and Base64 derived key joined by "$".
 * Verification picks a path by the prefix of the stored string and also accepts an older salted
 * SHA-512 form. Temporary password, salt and hash arrays are zeroed after use, several of them in
 * finally blocks so that an exception still clears them.
 */
package oracle.dbtools.common.credentials;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

public final class CredentialHash {
	static final String PBKDF2_TAG = "{PBKDF2-HMAC-SHA512}";
	static final String LEGACY_TAG = "{SSHA-512}";
	/**
	 * Only new encodings use this count; stored hashes carry their own count, which verification
	 * reads back.
	 */
	static final int DEFAULT_ITERATIONS = 210_000;
	/**
	 * With HMAC-SHA512's 64-byte output this is exactly one PBKDF2 block; parse rejects stored
	 * keys of any other length.
	 */
	static final int DERIVED_KEY_LENGTH = 64;
	static final int SALT_SIZE = 16;

	private static final String FIELD_SEP = "$";
	/**
	 * Regex form of FIELD_SEP for String.split, where a bare "$" would mean end of input.
	 */
	private static final String PART_SEP = "\\$";
	private static final String PRF_ALGORITHM = "HmacSHA512";
	private static final String LEGACY_ALGORITHM = "SHA-512";
	/**
	 * Legacy values decode to a 64-byte SHA-512 digest followed by the salt.
	 */
	private static final int LEGACY_HASH_LENGTH = 64;

	private CredentialHash() {
	}

	/**
	 * Rejects a null secret with IllegalArgumentException; otherwise it hashes the UTF-8 bytes and
	 * zeroes them whether or not hashing succeeds.
	 */
	public static String encode(TextSecret credentials) {
		byte[] password = bytes(credentials);

		if (password == null) {
			throw new IllegalArgumentException("credentials");
		}

		try {
			return encode(password);
		} finally {
			erase(password);
		}
	}

	/**
	 * The caller's char array is not cleared, only the UTF-8 copy made from it.
	 */
	@Deprecated
	public static String encode(char[] credentials) {
		byte[] password = bytes(credentials);

		if (password == null) {
			throw new IllegalArgumentException("credentials");
		}

		try {
			return encode(password);
		} finally {
			erase(password);
		}
	}

	/**
	 * PBKDF2 values are checked with exact UTF-8 bytes from bytes, legacy values with bytes from
	 * legacyBytes; a null or untagged encoded string, or a null secret, returns false rather than
	 * throwing.
	 */
	public static boolean verify(String encoded, TextSecret credentials) {
		if (isPBKDF2(encoded)) {
			byte[] password = bytes(credentials);

			if (password == null) {
				return false;
			}

			try {
				return verifyPBKDF2(encoded, password);
			} finally {
				erase(password);
			}
		}

		if (isLegacy(encoded)) {
			byte[] password = legacyBytes(credentials);

			if (password == null) {
				return false;
			}

			try {
				return verifyLegacy(encoded, password);
			} finally {
				erase(password);
			}
		}

		return false;
	}

	public static boolean verify(String encoded, char[] credentials) {
		if (isPBKDF2(encoded)) {
			byte[] password = bytes(credentials);

			if (password == null) {
				return false;
			}

			try {
				return verifyPBKDF2(encoded, password);
			} finally {
				erase(password);
			}
		}

		if (isLegacy(encoded)) {
			byte[] password = legacyBytes(credentials);

			if (password == null) {
				return false;
			}

			try {
				return verifyLegacy(encoded, password);
			} finally {
				erase(password);
			}
		}

		return false;
	}

	/**
	 * A tagged value with a bad field count, iteration count, salt size or hash size counts as
	 * unsupported.
	 */
	public static boolean isSupported(String encoded) {
		return parse(encoded) != null || parseLegacy(encoded) != null;
	}

	static ParsedHash parse(String encoded) {
		if (encoded == null || !encoded.startsWith(PBKDF2_TAG)) {
			return null;
		}

		// The limit -1 keeps trailing empty fields, so "{PBKDF2-HMAC-SHA512}1$a$" splits into "1",
		// "a" and "" instead of collapsing to two parts.
		String[] parts = encoded.substring(PBKDF2_TAG.length()).split(PART_SEP, -1);

		if (parts.length != 3) {
			return null;
		}

		try {
			int iterations = Integer.parseInt(parts[0]);
			byte[] salt = Base64.base64ToByteArray(parts[1]);
			byte[] hash = Base64.base64ToByteArray(parts[2]);

			// Salt and hash are zeroed before a non-positive count or a wrong-sized salt or hash
			// is rejected.
			if (iterations <= 0 || salt.length != SALT_SIZE || hash.length != DERIVED_KEY_LENGTH) {
				erase(salt);
				erase(hash);
				return null;
			}

			return new ParsedHash(iterations, salt, hash);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * A null result from toChar is passed on as null, so encode can throw while verify returns
	 * false.
	 */
	private static byte[] bytes(TextSecret credentials) {
		char[] chars = SecretsUtil.toChar(credentials);
		if (chars == null) {
			return null;
		}
		try {
			return bytes(chars);
		} finally {
			SecretsUtil.erase(chars);
		}
	}

	private static byte[] bytes(char[] credentials) {
		if (credentials == null) {
			return null;
		}

		ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(credentials));
		byte[] bytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytes);
		return bytes;
	}

	private static byte[] legacyBytes(TextSecret credentials) {
		char[] chars = SecretsUtil.toChar(credentials);
		if (chars == null) {
			return null;
		}
		try {
			return legacyBytes(chars);
		} finally {
			SecretsUtil.erase(chars);
		}
	}

	private static byte[] legacyBytes(char[] credentials) {
		if (credentials == null) {
			return null;
		}

		// The whole backing array is returned, which may extend past the encoded bytes.
		return StandardCharsets.UTF_8.encode(CharBuffer.wrap(credentials)).array();
	}

	private static byte[] derive(byte[] password, byte[] salt, int iterations, int keyLength)
			throws GeneralSecurityException {
		Mac mac = Mac.getInstance(PRF_ALGORITHM);
		mac.init(new SecretKeySpec(password, PRF_ALGORITHM));

		int hashLength = mac.getMacLength();
		// Blocks needed = ceil(keyLength / macLength): (64 + 63) / 64 = 1 here, while a 100-byte
		// key would take 2 blocks (128 bytes) cut down to 100.
		int blockCount = (keyLength + hashLength - 1) / hashLength;
		byte[] derived = new byte[blockCount * hashLength];
		int offset = 0;

		for (int blockIndex = 1; blockIndex <= blockCount; blockIndex++) {
			byte[] block = block(mac, salt, iterations, blockIndex);
			System.arraycopy(block, 0, derived, offset, block.length);
			offset += block.length;
			erase(block);
		}

		byte[] out = Arrays.copyOf(derived, keyLength);
		erase(derived);
		return out;
	}

	private static String encode(byte[] password) {
		// Each call draws a fresh 16-byte salt, so encoding the same password twice gives
		// different strings that both verify.
		SecureRandom rng = SecureEntropy.getInstance().secureRandom();
		byte[] salt = new byte[SALT_SIZE];
		rng.nextBytes(salt);
		try {
			byte[] hash = derive(password, salt, DEFAULT_ITERATIONS, DERIVED_KEY_LENGTH);
			String encoded = PBKDF2_TAG + DEFAULT_ITERATIONS + FIELD_SEP
					+ Base64.byteArrayToBase64(salt) + FIELD_SEP
					+ Base64.byteArrayToBase64(hash);
			erase(hash);
			return encoded;
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		} finally {
			erase(salt);
		}
	}

	// PBKDF2 block function: U1 = PRF(salt || INT(blockIndex)), result is U1 xor U2 xor ... xor Uc.
	private static byte[] block(Mac mac, byte[] salt, int iterations, int blockIndex) {
		// The block index follows the salt as four big-endian bytes, e.g. index 1 gives 00 00 00
		// 01.
		byte[] saltAndIndex = Arrays.copyOf(salt, salt.length + 4);
		saltAndIndex[salt.length] = (byte) (blockIndex >>> 24);
		saltAndIndex[salt.length + 1] = (byte) (blockIndex >>> 16);
		saltAndIndex[salt.length + 2] = (byte) (blockIndex >>> 8);
		saltAndIndex[salt.length + 3] = (byte) blockIndex;

		// doFinal resets the Mac to its keyed state, so one instance computes every U value in
		// turn.
		byte[] u = mac.doFinal(saltAndIndex);
		byte[] output = Arrays.copyOf(u, u.length);

		// Runs iterations - 1 further rounds after U1, so exactly iterations values are XORed;
		// with iterations 1 the result is U1.
		for (int i = 1; i < iterations; i++) {
			byte[] next = mac.doFinal(u);
			erase(u);
			u = next;
			xor(output, u);
		}

		erase(u);
		erase(saltAndIndex);
		return output;
	}

	private static void erase(byte[] bytes) {
		if (bytes != null) {
			Arrays.fill(bytes, (byte) 0);
		}
	}

	private static boolean verifyPBKDF2(String encoded, byte[] password) {
		ParsedHash parsed = parse(encoded);

		if (parsed == null) {
			return false;
		}

		try {
			// Uses the stored count and key length, so hashes made with other counts still verify.
			byte[] actual = derive(password, parsed.salt, parsed.iterations, parsed.hash.length);
			boolean matches = Digests.equals(parsed.hash, actual);
			erase(actual);
			return matches;
		} catch (GeneralSecurityException ex) {
			return false;
		} finally {
			parsed.erase();
		}
	}

	private static boolean verifyLegacy(String encoded, byte[] password) {
		LegacyParsedHash parsed = parseLegacy(encoded);

		if (parsed == null) {
			return false;
		}

		try {
			// Recomputes SHA-512 over password bytes followed by the stored salt.
			byte[] actual = computeLegacy(parsed.salt, password);
			boolean matches = Digests.equals(parsed.hash, actual);
			erase(actual);
			return matches;
		} finally {
			parsed.erase();
		}
	}

	private static byte[] computeLegacy(byte[] salt, byte[] password) {
		byte[] buff = new byte[password.length + salt.length];
		System.arraycopy(password, 0, buff, 0, password.length);
		System.arraycopy(salt, 0, buff, password.length, salt.length);
		try {
			MessageDigest md = MessageDigest.getInstance(LEGACY_ALGORITHM);
			return md.digest(buff);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		} finally {
			erase(buff);
		}
	}

	private static LegacyParsedHash parseLegacy(String encoded) {
		if (!isLegacy(encoded)) {
			return null;
		}

		try {
			byte[] result = Base64.base64ToByteArray(encoded.substring(LEGACY_TAG.length()));

			// At least one salt byte is required; e.g. 80 decoded bytes give a 64-byte digest and
			// a 16-byte salt, while 64 or fewer are rejected.
			if (result.length <= LEGACY_HASH_LENGTH) {
				erase(result);
				return null;
			}

			byte[] hash = Arrays.copyOf(result, LEGACY_HASH_LENGTH);
			byte[] salt = Arrays.copyOfRange(result, LEGACY_HASH_LENGTH, result.length);
			erase(result);

			return new LegacyParsedHash(salt, hash);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	private static boolean isLegacy(String encoded) {
		return encoded != null && encoded.startsWith(LEGACY_TAG);
	}

	private static boolean isPBKDF2(String encoded) {
		return encoded != null && encoded.startsWith(PBKDF2_TAG);
	}

	private static void xor(byte[] output, byte[] input) {
		for (int i = 0; i < output.length; i++) {
			output[i] ^= input[i];
		}
	}

	/**
	 * Accessors return copies, so callers cannot alter the held arrays; after erase() those copies
	 * are all zeros.
	 */
	static final class ParsedHash {
		private final int iterations;
		private final byte[] salt;
		private final byte[] hash;

		private ParsedHash(int iterations, byte[] salt, byte[] hash) {
			this.iterations = iterations;
			this.salt = salt;
			this.hash = hash;
		}

		void erase() {
			CredentialHash.erase(hash);
			CredentialHash.erase(salt);
		}

		byte[] hash() {
			return Arrays.copyOf(hash, hash.length);
		}

		int iterations() {
			return iterations;
		}

		byte[] salt() {
			return Arrays.copyOf(salt, salt.length);
		}
	}

	static final class LegacyParsedHash {
		private final byte[] salt;
		private final byte[] hash;

		private LegacyParsedHash(byte[] salt, byte[] hash) {
			this.salt = salt;
			this.hash = hash;
		}

		void erase() {
			CredentialHash.erase(hash);
			CredentialHash.erase(salt);
		}
	}
}
