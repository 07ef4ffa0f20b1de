/*
 * Starts and completes social sign-in through IDCS for one project. GET loads the project's IDCS
 * app credentials and stores them, together with the caller's app ID and device, in the HTTP
 * session. It then asks IDCS for an authorization value and the chosen provider's details, and
 * returns a page whose script posts a hidden form to the domain's /sso/v1/sdk/secure/idp endpoint.
 * POST, the redirect target built by the setup servlet, reads those session values back, exchanges
 * the posted authnToken and signs the user in.
 */
package oracle.dbtools.baas.idcs.social;

import static oracle.dbtools.baas.BAAS.Response.escapeJsString;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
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
        @PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/social")
})
@Provides({HttpServletBase.class})
public class IDCSSocialServlet extends BAASOperationServlet {

    @Inject
    public IDCSSocialServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    private static final long serialVersionUID = -7147812646598104521L;
    private static final int SUCCESS = 1;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
    	log.fine("IDCSSocialServlet GET");
    	
    	HttpSession session=req.getSession();//Creating a session  
    	
        // method names the social identity provider and is used both for getSocialIdp and as the
        // form's idpName. apiKey and device are not checked and are stored in the session as
        // given, including null.
        String authMethod = req.getParameter("method");
    	String appID = req.getParameter("apiKey");
    	String device = req.getParameter("device");
    	String projectID = null;
    	
    	// project is inherited state. An exception while reading its ID is logged and treated like
    	// a null ID, which gives 500.
    	try {
    		projectID = project.getProjectId();
    	} catch(Exception e) {
    		log.severe("IDCSSocialServlet Error getting project id"+e.getMessage());
    	}
    	
    	if(projectID == null) {
    		BAAS.Response.onError(resp, 500, "Unable to retrieve project details!");
            return;
    	}
    	
    	JsonObject info = project.getIDCSApp();
    	
    	if(info == null) {
    		BAAS.Response.onError(resp, 500, "Unable to retrieve IDCS credentials!");
    		return;
    	} 
    	
    	// The jakarta.json getString throws if a key is absent or is not a string, and that
    	// exception is not caught here.
    	String clientID = info.getString("clientID");
        String clientSecret = info.getString("clientSecret");
        String domainURL = info.getString("domainURL");
    	
        // This must happen before the page is sent, because doPost and the error servlet rebuild
        // the provider only from these attributes.
        session.setAttribute("appID", appID);
        session.setAttribute("device", device);
        session.setAttribute("clientID", clientID);
        session.setAttribute("clientSecret", clientSecret);
        session.setAttribute("domainURL", domainURL);
        
        IDCSSocialProvider provider = new IDCSSocialProvider(  clientID,  clientSecret,  domainURL);
        
        String auth = provider.getAuthorization();
    
        // A null authorization is answered with 502 before any HTML is written.
        if(auth == null) {
        	
        	BAAS.Response.onError(resp, 502, "Error connecting to IDCS!");
    		return;
        }
        
        JsonObject idpDetails = null;
        
        try {
        
        	idpDetails = provider.getSocialIdp(authMethod);
        } catch(Exception e) {
        	
        	BAAS.Response.onError(resp, 500, "Internal server error!");
        	return;
        }
       
        //construct form and auto submit it
        
    	resp.setContentType("text/html");
        PrintWriter out = resp.getWriter();
        
        out.println("<!DOCTYPE html>");
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Form Submission</title>");
        out.println("<script type='text/javascript'>");
        out.println("function submitForm() {");
        out.println("  var myform = document.createElement('form');");
        // Each dynamic value goes through escapeJsString before being placed inside a
        // single-quoted JavaScript literal.
        out.println("  myform.action = '" + escapeJsString(domainURL) + "/sso/v1/sdk/secure/idp';");
        out.println("  myform.method = 'post';");
        out.println("  function addParamValues(myform, value, paramName) {");
        // Every value arrives as a quoted string, so only the literal text 'undefined' makes the
        // script skip a field; an empty string is still added.
        out.println("    if (value != null && value !== 'undefined') {");
        out.println("      var param = document.createElement('input');");
        out.println("      param.type = 'hidden';");
        out.println("      param.name = paramName;");
        out.println("      param.value = value;");
        out.println("      myform.appendChild(param);");
        out.println("    }");
        out.println("  }");
        out.println("  addParamValues(myform, '" + escapeJsString(authMethod) + "', 'idpName');");
        out.println("  addParamValues(myform, '" + escapeJsString(idpDetails.getString("idpType")) + "', 'idpType');");
        out.println("  addParamValues(myform, '" + escapeJsString(idpDetails.getString("idpId")) + "', 'idpId');");
        out.println("  addParamValues(myform, '" + escapeJsString(clientID) + "', 'clientId');");
        out.println("  addParamValues(myform, '" + escapeJsString(auth) + "', 'authorization');");
        out.println("  addParamValues(myform, '" + escapeJsString(idpDetails.getString("requestState")) + "', 'requestState');");
        out.println("  document.body.appendChild(myform);");
        out.println("  myform.submit();");
        out.println("}");
        out.println("</script>");
        out.println("</head>");
        // The form is built and submitted on load, so the browser posts to IDCS without any user
        // action.
        out.println("<body onload='submitForm()'>");
        out.println("</body>");
        out.println("</html>");
        
        
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.fine("IDCSSocialServlet POST");
        // Uses the attributes stored by doGet in the same session; none of them is checked for
        // null before the provider is built.
        HttpSession session=request.getSession();//Creating a session  
        
        
        String device = (String) session.getAttribute("device");
    	String appID = (String) session.getAttribute("appID");
        String clientID = (String) session.getAttribute("clientID");
        String clientSecret = (String) session.getAttribute("clientSecret");
        String domainURL = (String) session.getAttribute("domainURL");
        response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
        
        
        String authnToken = request.getParameter("authnToken");
        
        IDCSSocialProvider provider = new IDCSSocialProvider(  clientID,  clientSecret,  domainURL);
        JsonObject res = provider.getTokensFromAuthnToken(authnToken);

        
        // A null token result is answered with 502; otherwise the tokens, device and app ID go to
        // onSignIn.
        if(res == null) {
            BAAS.Response.onError(response, 502, "Error fetching tokens from IDCS!");
            return;
        }

        BAAS.Response.onSignIn(response, device, appID, res);

        return;

    	
    }
}
