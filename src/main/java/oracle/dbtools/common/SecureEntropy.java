package oracle.dbtools.common;

import java.security.SecureRandom;
import java.util.HexFormat;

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

        random.nextBytes(bytes);

        return HexFormat.of().formatHex(bytes);
    }

    private static final SecureEntropy INSTANCE = new SecureEntropy();

    private final SecureRandom random = new SecureRandom();
}
