package oracle.dbtools.common.util;

import java.nio.file.Path;

/**
 * File helpers.
 */
public final class Files {
    private Files() {
    }

    public static boolean exists(Path path) {
        return java.nio.file.Files.exists(path);
    }
}
