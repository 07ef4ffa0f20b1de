/*
 * Stand-in for oracle.json.util.HashFuncs (outside code): random bytes, as used for unique
 * temporary names.
 */
package oracle.json.util;

import java.security.SecureRandom;

public class HashFuncs {

  private final SecureRandom random = new SecureRandom();

  public byte[] getRandom() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    return bytes;
  }
}
