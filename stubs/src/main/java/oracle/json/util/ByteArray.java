/*
 * Stand-in for oracle.json.util.ByteArray (outside code): bytes to hexadecimal text and back.
 */
package oracle.json.util;

public final class ByteArray {

  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

  private ByteArray() {
  }

  public static String rawToHex(byte[] raw) {
    char[] hex = new char[raw.length * 2];
    for (int i = 0; i < raw.length; i++) {
      hex[2 * i] = DIGITS[(raw[i] >> 4) & 0xF];
      hex[2 * i + 1] = DIGITS[raw[i] & 0xF];
    }
    return new String(hex);
  }

  /** Throws IllegalArgumentException for an odd length or a character that is not a hex digit. */
  public static byte[] hexToRaw(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits");
    }
    byte[] raw = new byte[hex.length() / 2];
    for (int i = 0; i < raw.length; i++) {
      raw[i] = (byte) ((digit(hex.charAt(2 * i)) << 4) | digit(hex.charAt(2 * i + 1)));
    }
    return raw;
  }

  private static int digit(char c) {
    int d = Character.digit(c, 16);
    if (d < 0) {
      throw new IllegalArgumentException("Not a hex digit: " + c);
    }
    return d;
  }
}
