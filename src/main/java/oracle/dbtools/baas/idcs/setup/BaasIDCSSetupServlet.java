/*
 * Sets up an IDCS domain for a project from a POST that carries a domain and an access token. It
 * adds an email_verified custom claim and makes the signing key public, and a failure of either is
 * only logged. It then registers the project's IDCS apps, using redirect and error URIs derived
 * from the request URL. The resulting app details pass through the secret-store adapter, and the
 * caller receives that converted string rather than plain JSON.
 */
package oracle.dbtools.baas.idcs.setup;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.idcs.IDCSSetup;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@EnabledBy(value = "feature.baas.enabled")
@Dispatches({
	@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/setup")
	})
@Provides({HttpServletBase.class})
public class BaasIDCSSetupServlet extends BAASOperationServlet {
	
	private final CryptoAgent crypto;

	@Inject
    public BaasIDCSSetupServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        
        this.crypto = crypto;
        log.fine("BaasIDCSSetupServlet constructor called");
        
    }

    private static final long serialVersionUID = -7147812646568104501L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, javax.servlet.ServletException {

    	
    	PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(request);
    	// project_id from the matched path is spliced into both callback URIs and passed to
    	// setupIDCSApps.
    	String projectId = uriTemplate.parameters(true).get("project_id");
    	
		
		JsonObject data = BAAS.Request.readBody(request.getInputStream());

    	String[] required = new String[]{"domain", "access_token"};
    	if(!BAAS.Request.checkBody(data, required )) {
    		BAAS.Response.onError(response, 400, "Invalid Request Body");
    		return;
    	}  
		
		IDCSSetup helper = new IDCSSetup(data.getString("domain"), data.getString("access_token"));
		
		
		// Everything before "baas-panel" is kept as the base. For a request URL ending in
		// /_/baas-panel/idcs/p1/setup, the base ends in /_/. The callbacks then become base +
		// baas-services/idm/idcs/p1/social and base + baas-services/idm/idcs/p1/error, which are
		// the paths served by the two social servlets. A URL without "baas-panel" is rejected with
		// 400.
		String requestURL = request.getRequestURL().toString();
		int index = requestURL.indexOf("baas-panel");
		if(index != -1) {
			requestURL = requestURL.substring(0, index);
			

			
			// A failure here is only logged, so setup continues even if the claim was not added;
			// the same holds for the signing-key step below.
			try {
				helper.addCustomClaim("email_verified", "$user.emails.0.verified", IDCSSetup.CustomClaimTokenType.BOTH);
				
			} catch(Exception e) {
				log.warning("Failed to add customClaim to the IT/AT!");
				log.warning(e.getMessage());
				
			}
			
			try {
				helper.makeSigningKeyPublic();
				
			} catch(Exception e) {
				log.severe("Error making the Signing JWK cert public!");
				log.severe(e);
			}
			
			JsonObject responseJson = null;
			String redirectUri = requestURL + "baas-services/idm/idcs/"+projectId+"/social";
			String errorUri = requestURL + "baas-services/idm/idcs/"+projectId+"/error";
			
			
			try {

				// Any exception from app setup or from the conversion is answered with 500 and its
				// message.
				responseJson = helper.setupIDCSApps(projectId, redirectUri, errorUri);
				
				IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);	
				String responseEncrypted = adapter.convertToKeyStore(responseJson.toString().getBytes());
				
	            
	            BAAS.Response.onSuccess(response, responseEncrypted);
	            
	        } catch(Exception e){

	    		BAAS.Response.onError(response, 500, e.getMessage());
	        }
				
		} else {
			BAAS.Response.onError(response, 400, "Incorrect url");
		}
		
    }
	
}
