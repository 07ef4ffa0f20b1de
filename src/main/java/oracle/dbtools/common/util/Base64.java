package oracle.dbtools.common.util;

/**
 * Base64 text (the basic alphabet, padded).
 */
public final class Base64 {
    private Base64() {
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] base64ToByteArray(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }

    public static String byteArrayToBase64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
