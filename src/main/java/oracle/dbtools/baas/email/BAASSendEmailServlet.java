/*
 * Sends an email for a project, such as a verification or reset message, on GET. The email and
 * requesttype query parameters go to EmailHelper along with the project's base URL, which is the
 * request URL cut off before /sendemail. EmailHelper builds the link to send, and an empty link
 * ends the request with 500. A sendEmail status of 1 becomes a success text, any other status
 * becomes 502, and an EmailOpException is relayed with its status code and the error field parsed
 * from its JSON message.
 */
package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.email.EmailHelper;
import oracle.dbtools.email.EmailOpException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(
	    @PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/sendemail")
	)
@Provides(HttpServletBase.class)
@EnabledBy("feature.baas.enabled")
public class BAASSendEmailServlet extends BAASOperationServlet {
	
	private static final long serialVersionUID = -7147812646598104534L;
	
	@Inject
	BAASSendEmailServlet(
			Log log,
			Connection conn,
			PathTemplates pathTemplates) 
	{
		super(conn, log, pathTemplates);
		// Registers the email and request-type verifiers with the base servlet.
		addVerifier(new BAASEmailVerifier());
		addVerifier(new BAASEmailRequestTypeVerifier());
	}

	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		log.fine("BAASSendEmailServlet doGet");
		String email = req.getParameter("email");
		String requestType = req.getParameter("requesttype");
		String projectId = project.getProjectId();
		
		String requestURL = req.getRequestURL().toString();
		int index = requestURL.indexOf("/sendemail");
		if (index != -1) {
            requestURL = requestURL.substring(0, index);
            EmailHelper emailService = new EmailHelper(projectId, email, requestType, conn, log);
            // The base URL lets EmailHelper point the emailed link at sibling endpoints of the
            // same project.
            String url = emailService.getUrl(requestURL);
            if(url.equals(""))
            {
            	BAAS.Response.onError(resp, 500, "Error generating opcode");
            	return;
            }
            int status;
            try {
                status = emailService.sendEmail(url);
            }
            catch (EmailOpException e) {
    			int statusCode = e.statusCode;
    			// Here errorMsg is JSON text and must be parsed, unlike in the verify servlet,
    			// where it is already a JsonObject.
    			JsonObject errorObject = Json.createReader(new StringReader((String)(e.errorMsg))).readObject();
    			BAAS.Response.onError(resp, statusCode, errorObject.getString("error"));
    			return;
    		}
    		
    		// 1 is the success value that EmailHelper.sendEmail returns.
    		if(status == SUCCESS)
    			BAAS.Response.onSuccess(resp, "successfully sent");
    		else
    			BAAS.Response.onError(resp, 502, "Error sending email");
		}
        else {
        	log.finer("SendEmail: Substring not found in the URL.");
        	BAAS.Response.onError(resp, 500, "Invalid URL");
        }
	}
	
	
	private final int SUCCESS = 1;
}
