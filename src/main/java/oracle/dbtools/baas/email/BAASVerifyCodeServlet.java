/*
 * Checks an emailed code on GET. It reads code, email and requesttype from the query string,
 * rejects a missing code with 400, and asks EmailHelper.verifyCode to check the code for the
 * project. A non-null JsonObject result is returned as the success body, and a null result becomes
 * 500. An EmailOpException is relayed with its status code and its error field.
 */
package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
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
	    @PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/verifycode")
	)
@Provides(HttpServletBase.class)
@EnabledBy("feature.baas.enabled")
public class BAASVerifyCodeServlet extends BAASOperationServlet {
	
	private static final long serialVersionUID = -7147812646598104535L;
	
	@Inject
	BAASVerifyCodeServlet(
			Log log,
			Connection conn,
			PathTemplates pathTemplates) 
	{
		super(conn, log, pathTemplates);
		// Registers the same two verifiers as the send-email servlet, so both endpoints see the
		// same email and request-type parameters.
		addVerifier(new BAASEmailVerifier());
		addVerifier(new BAASEmailRequestTypeVerifier());
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		
		log.fine("BAASVerifyCodeServlet doGet");
		String requestType = req.getParameter("requesttype");
		String email = req.getParameter("email");
		String projectId = project.getProjectId();
	
		String code = req.getParameter("code");
		if(code == null) {
			BAAS.Response.onError(resp, 400, "Incorrect code");
			return;
		}
		
		// requesttype decides which flow the code is checked against; the reset form sends
		// resetpwd.
		EmailHelper emailService = new EmailHelper(projectId, email, requestType, conn, log);
		JsonObject verificationResponse;
		try {
			verificationResponse = emailService.verifyCode(code);
		}
		catch (EmailOpException e) {
			int statusCode = e.statusCode;
			// For verifyCode the exception already carries a JsonObject, so it is cast instead of
			// parsed; a text message here would raise ClassCastException.
			JsonObject errorObject = (JsonObject)(e.errorMsg);
			BAAS.Response.onError(resp, statusCode, errorObject.getString("error"));
			return;
		}
		
		// verifyCode signals failure without an exception by returning null.
		if(verificationResponse != null) {
			BAAS.Response.onSuccess(resp, verificationResponse);
		}
		else
			BAAS.Response.onError(resp, 500, "Error verifying code");
	}
	
	private int SUCCESS = 1;
}
