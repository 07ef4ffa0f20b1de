package oracle.dbtools.common.util;

import java.security.MessageDigest;

/**
 * Digest helpers.
 */
public final class Digests {
    private Digests() {
    }

    /**
     * @return whether the digests are equal, in a time that does not depend on where they differ
     */
    public static boolean equals(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
