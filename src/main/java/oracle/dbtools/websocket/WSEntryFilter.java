/*
 * Guards websocket entry requests by taking the schema from the request path and opening a
 * connection for it from the default JDBC data source. The request goes down the chain only when
 * AuthenticatedRequestWrapper reports a remote user. init reads the application context from a
 * servlet context attribute, so ApplicationContext.using must have stored it before requests
 * arrive.
 */
package oracle.dbtools.websocket;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSources;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * This Filter resolves the schema from the request path and passes only
 * authenticated requests on, using a connection for that schema.
 */
public class WSEntryFilter extends HttpFilter {

    private ApplicationContext app;
    private static final String CONFIGURATOR_PATH = "baas-realtime/";

    @Override
    public void init() {
        app = (ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
    }
    @Override
    public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
            throws ServletException, IOException {

        // For /x/baas-realtime/hr the schema is hr; everything after the first occurrence of
        // CONFIGURATOR_PATH is taken, including any further slashes.
        String schema = getSchemaString(req.getRequestURI());
        Log log = app.services().acquire(Log.class);

        if(schema == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, schema + " not found!");
            return;
        }

        JDBCDataSources dataSources = app.services().acquire(JDBCDataSources.class);
        // The connection stays open while the rest of the chain runs and closes after it returns.
        try (Connection conn = dataSources.defaultDataSource().apply(schema)) {
            HttpServletRequest authRequest = AuthenticatedRequestWrapper.validateRequest(conn, log, req);
            if(authRequest.getRemoteUser() == null) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid Token");
                return;
            }

            chain.doFilter(authRequest, resp);
        } catch(IOException | ServletException e) {
            log.warning("WSEntryFilter:: " + e.getMessage());
            throw e;
        } catch(Exception e) {
            log.warning("WSEntryFilter:: " + e.getMessage());
            throw new ServletException(e);
        }
    }

    /**
     * Extracts the schema name from the websocket request path.
     * 
     * @param uriPath request path
     * 
     * @return schema name if available; otherwise, <code>null</code>.
     */
    private static String getSchemaString(String uriPath) {
        int pos = uriPath.indexOf(CONFIGURATOR_PATH);
        
        if(pos == -1) {
            return null;
        }
        
        return uriPath.substring(pos + CONFIGURATOR_PATH.length());
    }
}
