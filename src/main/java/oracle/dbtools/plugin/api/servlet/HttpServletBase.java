package oracle.dbtools.plugin.api.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Base class and contract of servlet plug-ins.
 */
public abstract class HttpServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;
}
