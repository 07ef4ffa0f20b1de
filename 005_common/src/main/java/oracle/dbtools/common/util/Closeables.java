package oracle.dbtools.common.util;

/**
 * Closes resources quietly.
 */
public final class Closeables {
    private Closeables() {
    }

    /**
     * Closes the resource, if any, and ignores a failure to close it.
     */
    public static void close(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            }
            catch (Exception e) {
                // closing quietly
            }
        }
    }
}
