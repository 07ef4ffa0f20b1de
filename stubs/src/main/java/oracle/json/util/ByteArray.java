/*
 * Stand-in for oracle.json.util.ByteArray (outside code): bytes to hexadecimal text and back.
 */
package oracle.json.util;

import java.util.HexFormat;

public final class ByteArray {

  private static final HexFormat HEX = HexFormat.of().withUpperCase();

  private ByteArray() {
  }

  public static String rawToHex(byte[] raw) {
    return HEX.formatHex(raw);
  }

  /** Throws IllegalArgumentException for an odd length or a character that is not a hex digit. */
  public static byte[] hexToRaw(String hex) {
    return HEX.parseHex(hex);
  }
}
