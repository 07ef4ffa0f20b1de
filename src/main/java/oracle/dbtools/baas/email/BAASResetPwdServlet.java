/*
 * Serves a password-reset flow for a project. GET returns an HTML form built from a classpath
 * template: two placeholder URL assignments in its script are rewritten to point at the sibling
 * verifycode endpoint and back at this endpoint, with the email carried along. POST reads the code
 * and new password from a JSON body and the email from the query string, then passes them to
 * EmailHelper.resetPassword. A status of 1 yields a success JSON body, any other status yields
 * 502, and an EmailOpException is relayed with its own status code and error text.
 */
package oracle.dbtools.baas.email;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.ResourcesContainer;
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
	    @PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/resetpwd")
	)
@Provides(HttpServletBase.class)
@EnabledBy("feature.baas.enabled")
public class BAASResetPwdServlet extends BAASOperationServlet {
	
	/**
	 * Resolved once in the constructor, but its contents are read again on every GET.
	 */
	private final Resource resetPasswordTemplate;
	private static final long serialVersionUID = -7147812646598104536L;
	
	
	@Inject
	BAASResetPwdServlet(
			Log log,
			Connection conn,
			PathTemplates pathTemplates,
			ClassLoaderResources classLoaderResources) 
	{
		super(conn, log, pathTemplates);

		ResourcesContainer resourceContainer = ResourcesContainer.builder(classLoaderResources)
				.base("onprem-email-templates/")
				.build();
		
		resetPasswordTemplate = resourceContainer.get("reset-pwd-form.html");

	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		
		log.fine("BAASResetpwdServlet doGet");
		String code = req.getParameter("code");
		String email = req.getParameter("email");
		
		// Only the code is required; a missing email still goes into the URLs through
		// String.valueOf.
		if(code == null) {
			BAAS.Response.onError(resp, 400, "Missing parameters");
			return;
		}
		
		// load the reset password template and fill in the verify and reset URLs
		String htmlContent = getHTMLEmailTemplate();
		
		String requestURL = req.getRequestURL().toString();
		// The text before /resetpwd is the project's base URL; for example, …/onprem/p1/resetpwd
		// becomes …/onprem/p1, and the verify URL is then built on that base.
		int index = requestURL.indexOf("/resetpwd");
		String projectId = project.getProjectId();
	
		
		if (index != -1) {
            requestURL = requestURL.substring(0, index);
            String encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8);
            String encodedEmail = URLEncoder.encode(String.valueOf(email), StandardCharsets.UTF_8);
            // Sends requesttype=resetpwd so that verifycode checks the code against the reset
            // flow, not another email request type.
            String verifyURL = requestURL + "/verifycode?code="+encodedCode+"&requesttype=resetpwd&email="+encodedEmail;
            // Uses the full request URL, so it keeps the /resetpwd path and the form posts back to
            // this servlet's doPost.
            String resetPwdURL = req.getRequestURL().toString()+"?email="+encodedEmail;
            // The replacement only takes effect when the template contains these exact statements;
            // otherwise the page goes out with the placeholders unchanged.
            htmlContent = htmlContent.replace("const url = 'verify';", "const url = '" + escapeJavaScript(verifyURL) + "';");
            htmlContent = htmlContent.replace("const url = 'resetpwd';", "const url = '" + escapeJavaScript(resetPwdURL) + "';");
            log.finest(htmlContent);
            
            var os = resp.getWriter();
            os.write(htmlContent);
        } else {
        	log.fine("Resetpwd: Substring not found in the URL.");
        	BAAS.Response.onError(resp, 500, "Unknown Error");
        }
		
	}
	
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		log.fine("BAASResetPwdServlet doPOST");
		JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());
		String email = req.getParameter("email");
		// Code and password come from the JSON body, while the email comes from the query string
		// that the GET-built form URL carries.
		String code = jsonObject.getString("code", null);
		String password = jsonObject.getString("password", null);
		String projectId = project.getProjectId();
		
		if(code == null || password == null) {
			BAAS.Response.onError(resp, 400, "Missing or invalid parameters");
			return;
		}
		
		EmailHelper emailService = new EmailHelper(projectId, email, "resetpwd", conn, log);
		int status;
		try {
			status = emailService.resetPassword(code, password);
		}
		catch (EmailOpException e) {
			int statusCode = e.statusCode;
			// For this operation the exception's message is JSON text, so it is parsed to pull out
			// its error field.
			JsonObject errorObject = Json.createReader(new StringReader((String)(e.errorMsg))).readObject();
			BAAS.Response.onError(resp, statusCode, errorObject.getString("error"));
			return;
		}
		JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
		// EmailHelper reports success with the value 1; any other value becomes a 502.
		if(status == SUCCESS) {
			jsonResponse.add("success", true);
			BAAS.Response.onSuccess(resp, jsonResponse.build());
		}
		else
			BAAS.Response.onError(resp, 502, "Bad Gateway Error");
	}
	
	private final static int SUCCESS = 1;

	private static String escapeJavaScript(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c < 128 && Character.isLetterOrDigit(c)) || "/:.?=&%-_~+,@".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

    /**
     * Reads the whole template as UTF-8 and closes the stream even if the read fails.
     */
    private String getHTMLEmailTemplate() throws IOException {
       try (var in = resetPasswordTemplate.inputStream()) {
           byte[] bytes = in.readAllBytes();
           return new String(bytes, StandardCharsets.UTF_8);
       }
    }
}
