package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Text helpers.
 */
public final class Text {
    private Text() {
    }

    /**
     * @return the words of the text, split at white space
     */
    public static String[] spaceDelimited(String text) {
        String trimmed = text.trim();

        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /**
     * @return the UTF-8 text of the bytes
     */
    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return the longest start of the text whose UTF-8 form has at most maxBytes bytes, without
     *         splitting a character; null for null
     */
    public static String truncate(String text, int maxBytes) {
        if (text == null) {
            return null;
        }
        int bytes = 0;

        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            bytes += new String(Character.toChars(text.codePointAt(i))).getBytes(StandardCharsets.UTF_8).length;
            if (bytes > maxBytes) {
                return text.substring(0, i);
            }
        }

        return text;
    }
}
