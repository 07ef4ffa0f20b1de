package oracle.dbtools.common;

import java.security.SecureRandom;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The source of secure randomness.
 */
@Provides
public class SecureEntropy {
    public static SecureEntropy getInstance() {
        return INSTANCE;
    }

    public SecureRandom secureRandom() {
        return random;
    }

    /**
     * @return 32 random lowercase hexadecimal digits, usable as a file name
     */
    public String randomIdentifier() {
        byte[] bytes = new byte[16];
        StringBuilder id = new StringBuilder();

        random.nextBytes(bytes);
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }

        return id.toString();
    }

    private static final SecureEntropy INSTANCE = new SecureEntropy();

    private final SecureRandom random = new SecureRandom();
}
