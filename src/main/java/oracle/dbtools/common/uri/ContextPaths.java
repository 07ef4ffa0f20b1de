/*
 * Shares one instance that wraps a servlet context's context path, which is empty for the root, in
 * a ContextPath.
 */
package oracle.dbtools.common.uri;

import javax.servlet.ServletContext;

/**
 * Gives context paths.
 */
public final class ContextPaths {
    private ContextPaths() {
    }

    public static ContextPaths instance() {
        return INSTANCE;
    }

    public ContextPath contextPath(ServletContext context) {
        return new ContextPath(context.getContextPath());
    }

    private static final ContextPaths INSTANCE = new ContextPaths();
}
