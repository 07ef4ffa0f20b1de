package oracle.dbtools.common.util;

import java.util.Arrays;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Helpers for secrets.
 */
public final class SecretsUtil {
    private SecretsUtil() {
    }

    /**
     * @return a copy of the secret's characters, or null for a null secret
     */
    public static char[] toChar(TextSecret secret) {
        return secret == null ? null : secret.chars();
    }

    /**
     * Overwrites the characters.
     */
    public static void erase(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * @return the secret's text, or null for a null secret
     */
    public static String decryptSecret(TextSecret secret) {
        return secret == null ? null : new String(secret.chars());
    }
}
