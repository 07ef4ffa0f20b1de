package oracle.dbtools.http.servlet;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * The principal that a request was authenticated as.
 */
public final class HttpServletRequestPrincipal {
    private HttpServletRequestPrincipal() {
    }

    /**
     * @param request the request
     * @return its principal, or null if it is not authenticated
     */
    public static RoleBasedPrincipal roleBasedPrincipal(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();

        return principal instanceof RoleBasedPrincipal ? (RoleBasedPrincipal)principal : null;
    }
}
