package oracle.dbtools.common.uri;

/**
 * The context path of the web application, such as {@code /api}, or empty for the root.
 */
public final class ContextPath {
    ContextPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }

    private final String path;
}
