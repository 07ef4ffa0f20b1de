package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    public static InputStream inputStream(Path path) throws IOException {
        return java.nio.file.Files.newInputStream(path);
    }

    /**
     * @return a stream that replaces the file's content
     */
    public static OutputStream outputStream(Path path) throws IOException {
        return java.nio.file.Files.newOutputStream(path);
    }

    /**
     * Makes the folder and those above it that are missing.
     */
    public static void mkdirs(Path folder) throws IOException {
        java.nio.file.Files.createDirectories(folder);
    }

    public static void createFile(Path path) throws IOException {
        java.nio.file.Files.createFile(path);
    }
}
