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

    /**
     * Frees the large object, if any, and ignores a failure to free it.
     */
    public static void close(java.sql.Clob clob) {
        if (clob != null) {
            try {
                clob.free();
            }
            catch (java.sql.SQLException e) {
                // freeing quietly
            }
        }
    }
}
