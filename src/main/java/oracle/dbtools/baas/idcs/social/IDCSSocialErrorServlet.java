/*
 * Handles the POST that IDCS sends to a project's social error path. It finishes a social sign-in
 * either by registering a new social user or by directly exchanging an authentication token. The
 * IDCS client credentials, app ID and device come from the session attributes stored by the social
 * servlet's GET, so this handler depends on that GET having run in the same session. Tokens that
 * are obtained go to BAAS.Response.onSignIn, and every IDCS failure becomes a 502.
 */
package oracle.dbtools.baas.idcs.social;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.idcs.social.IDCSSocialProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@EnabledBy(value = "feature.baas.enabled")
@Dispatches({
        @PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/error")
})
@Provides({HttpServletBase.class})
public class IDCSSocialErrorServlet extends BAASOperationServlet {

    @Inject
    public IDCSSocialErrorServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    private static final long serialVersionUID = -7147812646598104521L;
    private static final int SUCCESS = 1;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        JsonObject res = null;
        // getSession creates a session if none exists; in that case all five attributes read below
        // are null and are passed on unchecked.
        HttpSession session = request.getSession();
    	
        
    	String device = (String) session.getAttribute("device");
    	String appID = (String) session.getAttribute("appID");
        String clientID = (String) session.getAttribute("clientID");
        String clientSecret = (String) session.getAttribute("clientSecret");
        String domainURL = (String) session.getAttribute("domainURL");
        
    	
        IDCSSocialProvider provider = new IDCSSocialProvider(  clientID,  clientSecret,  domainURL);
        
        String userData = request.getParameter("userData");
		String requestState = request.getParameter("requestState");
		String authnToken = request.getParameter("authnToken");

		// Without userData, the request is treated as carrying an authnToken to exchange directly.
		// With userData, the social user is first registered using requestState, and then the
		// authnToken from the registration result is exchanged instead.
		if(userData == null) {

			res = provider.getTokensFromAuthnToken(authnToken);
		} else {
			try {

				res = provider.registerSocial(userData, requestState);
			} catch(Exception e) {
				log.severe("error registering social user: " + e.getMessage());
				BAAS.Response.onError(response, 502, "Error registering social user with IDCS!");
				return;
			}
	
			// A thrown exception and a null result from registerSocial both end with the same 502,
			// so no token exchange is attempted.
			if(res == null) {
				BAAS.Response.onError(response, 502, "Error registering social user with IDCS!");
				return;
			}
		
			// exchange the authn token for the ID and access tokens
			res = provider.getTokensFromAuthnToken(res.getString("authnToken"));
		}
	
		
		// Covers a null result from either exchange path.
		if(res == null) {
			
			BAAS.Response.onError(response, 502, "Error fetching tokens from IDCS!");
			return;
		}

        // A failure while writing the sign-in response is only logged; no error status is sent.
        try {
        	BAAS.Response.onSignIn(response, device, appID, res);
        } catch(Exception e) {
        	log.severe("error returning!");
        }

        return;

    }
}
