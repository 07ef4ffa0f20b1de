package oracle.dbtools.baas.idcs.social;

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

    // escapes a value for use inside a single-quoted JavaScript string in an HTML script block
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\x27"); break;
                case '"': sb.append("\\x22"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        JsonObject res = null;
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

		if(userData == null) {

			res = provider.getTokensFromAuthnToken(authnToken);
		} else {
			try {

				res = provider.registerSocial(userData, requestState);
			} catch(Exception e) {

				return;
			}
	
			if(res == null) {
			
				return;
			}
		
			// exchange the authn token for the ID and access tokens
			res = provider.getTokensFromAuthnToken(res.getString("authnToken"));
		}
	
		
		if(res == null) {
			
			BAAS.Response.onError(response, 502, "Error fetching tokens from IDCS!");
			return;
		}

        if(device.equals("web")) {
        	try {
        		
	        	response.setContentType("text/html");
	            String popUpScipt = ("window.opener.postMessage('"+escapeJsString(res.toString())+"', '*')");
	            
	            PrintWriter out = response.getWriter(); 
	            out.println("<html>"); 
	            out.println("<head><title>Response</title></head>"); 
	            out.println("<body>"); 
	            out.println("<script>"); 
	            out.println(popUpScipt); 
	            out.println("</script>"); 
	            out.println("</body>"); 
	            out.println("</html>"); 
	            
	            out.close();
        	} catch(Exception e) {
        		log.severe("error returning!");
        	}
        } else {
        	String url = "baasmobile"+appID.toLowerCase()+"://nodata?resp="+res;
        	
        	
        	try {
        		response.sendRedirect(url);
        	} catch(Exception e) {
        		log.severe("error returning!");
        	}
        }

        return;

    }
}
