/*
 * Encrypts and decrypts byte arrays with AES in CBC mode, using a key derived by PBKDF2 from the
 * optional passphrase injected as baas.secret.encKey. The key and the IV source are set once in
 * the constructor and then shared by every call. encrypt writes a fresh random 16-byte IV in front
 * of the ciphertext, and decrypt reads those first 16 bytes back as the IV. Without a passphrase
 * both fields stay null, so every call ends in ServiceUnavailableException. For example, 20
 * plaintext bytes pad to 32 bytes of ciphertext, giving 48 bytes of output.
 */
package oracle.dbtools.baas.crypto;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public final class CryptoAgent {
	
	/**
	 * Null exactly when no passphrase was injected; encrypt draws each IV from it.
	 */
	private final SecureRandom ivRandom;
	/**
	 * Null when no passphrase was injected or when key derivation failed inside KeyBuilder.build.
	 */
	private final Key encryptionKey;
	private final Log log;
	
    /**
     * Serves as both the AES block and IV length and the expected derived key length in bytes; 128
     * bits divided by 8 gives 16.
     */
    private static final int IV_KEY_SIZE = 16;

    @Inject
	CryptoAgent(
			@Optional @Named("baas.secret.encKey") TextSecret encryptionKey,
			SecureEntropy secureEntropy,
			Log log) 
    {
    	this.log = log;
    	if (encryptionKey == null) {
    		{
    			log.fine("BAAS Encryption Key has not been set!");
    		}
    		this.encryptionKey = null;
    		this.ivRandom = null;
    	}
    	else {
    		// A 128-bit request yields a 16-byte key, which selects AES-128.
    		this.encryptionKey = KeyBuilder.build(encryptionKey, 128);
        	this.ivRandom = secureEntropy.secureRandom();
    	}
		
	}
	
	byte[] decrypt(byte[] ciphertext) {
		// The first 16 bytes of the input are the IV that encrypt wrote, so the input must be in
		// encrypt's IV-plus-ciphertext layout.
		byte[] iv = Arrays.copyOfRange(ciphertext, 0, IV_KEY_SIZE); // get IV from the beginning
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        try {
			Cipher cipher = Cipher.getInstance(KeyBuilder.ENC_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, encryptionKey, ivParameterSpec);
	        // Decrypts only the bytes after the IV; for a 48-byte input that is 32 bytes starting
	        // at offset 16, and PKCS5 padding is stripped from the result.
	        return cipher.doFinal(ciphertext, IV_KEY_SIZE, ciphertext.length - IV_KEY_SIZE);
        }
        catch(GeneralSecurityException e) {
			// Bad padding, a wrong key or an unknown algorithm all arrive here and are reported as
			// a server error.
			log.fine(e);
			throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e, new Reason[0]);
        }
        catch(NullPointerException e) {
        	log.fine("BAAS Encryption Key not properly set!");
        	log.fine(e);
			throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, new Exception("Contact Server Administrator"), new Reason[0]);
        }
	}
	
	
	byte[] encrypt(byte[] plaintext) {
		var ostream = new ByteArrayOutputStream();
		byte[] iv = new byte[IV_KEY_SIZE];
        try {
			Cipher cipher = Cipher.getInstance(KeyBuilder.ENC_ALGORITHM);
            // A new random IV on every call means encrypting the same plaintext twice gives
            // different outputs.
            ivRandom.nextBytes(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, ivParameterSpec);
            
            // output is the IV followed by the ciphertext
            ostream.write(iv);
            // The IV goes out unencrypted because decrypt needs it; doFinal pads the plaintext up
            // to the next multiple of 16 bytes.
            ostream.write(cipher.doFinal(plaintext));
            return ostream.toByteArray();
        }
        catch (GeneralSecurityException | IOException e) {
			log.fine(e);
			throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, new Exception("Contact Server Administrator"), new Reason[0]);
        }
        catch(NullPointerException e) {
        	log.fine("BAAS Encryption Key not properly set!");
        	log.fine(e);
			throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, new Exception("Contact Server Administrator"), new Reason[0]);
        }
	}

	
	
    private static class KeyBuilder {
    	private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA256";
        private static final String SALT = "232$vjvsd0==1";
    	public static final String ENC_ALGORITHM = "AES/CBC/PKCS5Padding";
    	
    	/**
    	 * Turns derivation failures into a null key, so the error only shows up later when encrypt
    	 * or decrypt runs.
    	 */
    	public static Key build(TextSecret encryptionKey, int keyLength) {
    		try {
    			return generateEncryptionKey(encryptionKey, keyLength);
    		} catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
    			return null;
    		}
    		
    	}
    	

        private static Key generateEncryptionKey(TextSecret passphrase, int keyLength) throws InvalidKeySpecException, NoSuchAlgorithmException {
    		final String algoFamily = family(ENC_ALGORITHM);
    		
    		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
    		// Derives keyLength bits from the passphrase with a fixed salt and 655 iterations, so
    		// the same passphrase always yields the same key.
    		KeySpec spec = new PBEKeySpec(SecretsUtil.toChar(passphrase), SALT.getBytes(), 655, keyLength);
    		var keyBytes = factory.generateSecret(spec).getEncoded();
    		assert keyBytes.length == IV_KEY_SIZE;
    		// The key is tagged with the algorithm family, AES, so that it matches the cipher
    		// transformation.
    		return new SecretKeySpec(Objects.requireNonNull(keyBytes), algoFamily);
        }
        
        /**
         * Returns the text before the first slash, so AES/CBC/PKCS5Padding gives AES; a name
         * without a slash is returned unchanged.
         */
        private static String family(String algo) {
    		int slash = algo.indexOf('/');
    		if (slash == -1) {
    			return algo;
    		}
    		return algo.substring(0, slash);
    	}
    	
    }
	

}
