/*
 * Runs anonymous PL/SQL blocks on a supplied JDBC connection to create, email, verify and consume
 * codes through procedures in the obaas schema. The constructor fixes the project, email address
 * and request type, and each public method binds these as leading IN parameters, executes one
 * block, then reads its OUT parameters. sendEmail takes a URL such as the one getUrl returns and
 * places it into an HTML template. A SQLException is logged and turned into an empty string, 0 or
 * null. A non-200 status from the database raises EmailOpException, which propagates to the
 * caller.
 */
package oracle.dbtools.email;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Connects to obaas schema to manage email requests
 *
 */
public class EmailHelper {
	/**
	 * A unique project identifier used by SDK and BaaS components to provide a
	 * segregated and unified access to OBaaS resources for each tenancy.
	 */
	private final String projectId;
	/**
	 * Shared by every call and never closed here; only the CallableStatements are closed, each by
	 * its own try-with-resources.
	 */
	private final Connection conn;
	private final String email;
	private final String requestType;
	
	/**
	 * Constructor
	 * 
	 * @param projectId - Project identifier
	 * @param email - User's email address
	 * @param requestType - Request type : verifyemail , resetpwd
	 * @param conn - Database connection object
	 * @param log - Logger
	 */
	public EmailHelper(String projectId, String email, String requestType, Connection conn, Log log) {
		this.projectId = projectId;
		this.email = email;
		this.requestType = requestType;
		this.conn = conn;
		this.log = log;
	}
	
	/**
	 * Generates a verification code and returns the URL
	 *  
	 * @return The URL, or an empty string on failure
	 */
	public String getUrl(String requestURL) {
		// The catch below covers SQL failures and the IllegalArgumentException thrown when no code
		// comes back, so callers only ever see a URL or "".
		try {
			// Placeholders 1 to 3 are IN values; 4 receives the response text and 5 the generated
			// code.
			final String plsqlBlock = getCodeConnectionStatement();
			try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
			String URL = "";

			// Bind order must follow the order of the "?" marks in the declare section of the
			// block.
			stmt.setString(1, projectId);
			stmt.setString(2, email);
			stmt.setString(3, requestType);
			
			// Parameter 4 carries 'noerror' unless the procedure returned no code, in which case
			// it holds the stringified JSON result used as the error message.
			stmt.registerOutParameter(4, Types.CHAR);
			stmt.registerOutParameter(5, Types.CHAR);
			
			log.fine("Email " + email);
			log.fine("requesttype " + requestType);
			
			stmt.execute();
			
			String response = stmt.getString(4);
			String code = stmt.getString(5);
			
			// The response text becomes the exception message, which the catch below logs before
			// returning "".
			if (code == null || code.equals("")) {
				throw new IllegalArgumentException(response);
			}
			
			final String encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8);
			final String encodedEmail = URLEncoder.encode(email, StandardCharsets.UTF_8);
			
			// Only "verifyemail" and "resetpwd" build a link; any other request type still returns
			// the empty URL without an error. Example: base "h", code "abc", email "u@x",
			// verifyemail gives "h/verifycode?code=abc&email=u%40x&requesttype=verifyemail".
			if (requestType.equals("verifyemail")) {
				URL = requestURL + "/verifycode?code=" + encodedCode + "&email=" + encodedEmail 
						+ "&requesttype=" + requestType;
			} else if (requestType.equals("resetpwd")) {
				URL = requestURL + "/resetpwd?code=" + encodedCode + "&email=" + encodedEmail 
						+ "&requesttype=" + requestType;
			}
			
			log.fine("verify url created for " + requestType);
			
			return URL;
			}
		} catch (SQLException | IllegalArgumentException e) {
			log.warning("Failed to create URL for Email Template");
			log.warning(e.getMessage());
			return "";
		}
	}
	
	/**
	 * Sends a verification email to the registered email address
	 * 
	 * @param url - Verification URL
	 * @return 1 - email was sent, 0 - email failed to send
	 */
	public int sendEmail(String url) throws EmailOpException {
		try {
			// Placeholders 1 to 4 are IN values (project, recipient, subject, HTML body); 5
			// returns the status and 6 the response text.
			final String plsqlBlock = sendEmailConnectionStatement();
			try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
			// The search text must match the template's placeholder exactly, otherwise the link is
			// left unreplaced. The URL is escaped and quoted so characters such as "&" or a quote
			// cannot end the attribute.
			String emailTemplate = EMAIL_TEMPLATE.replace("<a href={{verification_url}}>",
					"<a href=\"" + escapeHtmlAttribute(url) + "\">");
			// Encoded with the platform default charset, then streamed into the blob parameter.
			byte[] blobData = emailTemplate.getBytes();

			ByteArrayInputStream bais = new ByteArrayInputStream(blobData);

			stmt.setString(1,projectId);
			stmt.setString(2,email);
			// The subject is the same literal for both request types.
			stmt.setString(3,"VERIFY PASSWORD");
			stmt.setBlob(4,bais);

			log.fine("email template prepared for " + email);

			stmt.registerOutParameter(5, Types.NUMERIC);
			stmt.registerOutParameter(6, Types.CHAR);

			stmt.execute();
			
			final int status = stmt.getInt(5);
			final String response = stmt.getString(6);
			
			log.fine("Status " + status);
			
			// Any status other than 200 is reported as 500 with the response text. Because
			// EmailOpException is not a SQLException, it escapes the catch below.
			if (status != 200) {
				throw new EmailOpException(500, response);
			}
			
			return 1;
			}
		} catch (SQLException e) {
			log.warning("Failed to send email for " + requestType);
			log.warning(e.getMessage());
			return 0;
		}
	}	
	
	/**
	 * Checks a code against the stored one. It returns the procedure's JSON result on status 200
	 * and throws EmailOpException carrying the status and parsed JSON otherwise. A SQLException
	 * yields null.
	 */
	public JsonObject verifyCode(String code) throws EmailOpException {
		try {
			final String plsqlBlock = verifyCodeConnectionStatement();
			try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {
			
			stmt.setString(1, projectId);
			stmt.setString(2, this.email);
			// Bound in declare order; the block itself reorders these into the procedure's
			// argument order.
			stmt.setString(3, this.requestType);
			stmt.setString(4, code);
			stmt.registerOutParameter(5, Types.NUMERIC);
			stmt.registerOutParameter(6, Types.CHAR);
			
			log.fine("Verify code this.email" + this.email);
			log.fine("Verify code received");
			log.fine(this.requestType);
			
			stmt.execute();
			final int status = stmt.getInt(5);
			final String response = stmt.getString(6);
			
			log.fine("Verify Response: " + response);			
		    // The response is parsed before the status check so the exception can carry the JSON
		    // object. Text that is not a JSON object makes readObject throw a JsonException, which
		    // is not caught here.
		    JsonReader reader = Json.createReader(new StringReader(response));
		    JsonObject jObject = reader.readObject();

			if (status != 200) {
				throw new EmailOpException(status, jObject);
			}
			
			return jObject;
			
			}
		} catch (SQLException e) {
			log.warning("Failed to verify code");
			log.warning(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Sets a new password when the code is accepted. It returns 1 on status 200 and throws
	 * EmailOpException with the status and raw response text otherwise. A SQLException yields 0.
	 */
	public int resetPassword(String code, String password) throws EmailOpException {
		try {
			final String plsqlBlock = resetPwdConnectionStatement();
			try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {

			stmt.setString(1, projectId);
			stmt.setString(2, email);
			stmt.setString(3, requestType);
			stmt.setString(4, password);
			stmt.setString(5, code);			
			// Output positions 6, 7 and 8 match the block's assignments of code, stringified
			// result and status, in that order.
			stmt.registerOutParameter(6, Types.CHAR);			
			stmt.registerOutParameter(7, Types.CHAR);			
			stmt.registerOutParameter(8, Types.NUMERIC);
			
			stmt.execute();
			
			code = stmt.getString(6);
			final String response = stmt.getString(7);			
			final int status = stmt.getInt(8);
			
			log.fine("resetPassword Status " + status);
			log.fine("resetPassword Response " + response);
			
			if (status != 200) {
				throw new EmailOpException(status, response);
			}
			
			return 1;
			
			}
		} catch (SQLException e) {
			log.warning("Failed to reset password");
			log.warning(e.getMessage());
			return 0;
		}
	}
	
	/**
	 * OBAAS_CREATE_CODE 
	 * Prameters
	 * 	  projectid IN string
	 *    dbaasemail IN  string
	 *    reqtype IN varchar2 
	 *    p_code out string,
	 *    p_res out json_object_t)
	 * @return the PL/SQL block
	 */
	private String getCodeConnectionStatement() {
		// All binds are positional. res starts as 'noerror' and is replaced by the stringified
		// result only when the procedure leaves code null, giving getUrl an error message to
		// report.
		StringBuilder plsqlBlock = new StringBuilder();
		
		plsqlBlock.append(" declare ");
		plsqlBlock.append("    project_id  varchar2(100) := ?; ");
		plsqlBlock.append("    email  varchar2(100) := ?; ");
		plsqlBlock.append("   reqtype  varchar2(100) := ?;");
		plsqlBlock.append("   code varchar2(1000); ");
		plsqlBlock.append("   res varchar2(2000) := 'noerror'; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		plsqlBlock.append("   obaas.OBAAS_CREATE_CODE(project_id,email,reqtype,code,p_res); ");
		plsqlBlock.append(" if code IS NULL then ");
		plsqlBlock.append(" res := p_res.stringify;");
		plsqlBlock.append("  end if; ");
		plsqlBlock.append("   ? := res; ");
		plsqlBlock.append("   ? := code; ");		
		plsqlBlock.append(" end; ");
		
		return plsqlBlock.toString();
	}

	/**
	 * OBAAS_VERIFY_CODE
	 * parameters
   	 * 	projectid IN string
     *  reqtype IN string
     *  code IN string
     *  email IN string
     *  status OUT number
     *  p_res OUT json_object_t
     * @return the PL/SQL block
     */
	private String verifyCodeConnectionStatement() {
		// The procedure takes reqtype, code and email in a different order from the declare
		// section. The Java binds follow the declare section.
		StringBuilder plsqlBlock = new StringBuilder();
		
		plsqlBlock.append(" declare ");
		plsqlBlock.append("   project_id  varchar2(100) := ?;");
		plsqlBlock.append("   email  varchar2(100) := ?;");
		plsqlBlock.append("   reqtype  varchar2(100) := ?;");
		plsqlBlock.append("   code varchar2(1000):= ?;");
		plsqlBlock.append("   status number; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		plsqlBlock.append("   obaas.OBAAS_VERIFY_CODE(project_id, reqtype,code,email,status,p_res); ");
		plsqlBlock.append("   ? := status; ");
		plsqlBlock.append("   ? := p_res.stringify; ");
		plsqlBlock.append(" end; ");	
		
		return plsqlBlock.toString();
	}
	
	/**
	 * OBAAS_RESET_PWD
	 * parameters
   	 * 	projectid IN string
     * 	reqtype IN varchar2
     * 	code IN string
     *  email IN string
     * 	password IN varchar2 
     * 	p_res out json_object_t,
     *  status out number
     * @return the PL/SQL block
     */
	private String resetPwdConnectionStatement() {
		// The code variable is both bound in and read back out after the procedure runs. Status is
		// assigned last, so it is OUT position 8.
		StringBuilder plsqlBlock = new StringBuilder();
		
		plsqlBlock.append(" declare ");
		plsqlBlock.append("   project_id varchar2(1000) := ?;");
		plsqlBlock.append("   email  varchar2(100) := ?;");
		plsqlBlock.append("   reqtype  varchar2(100) := ?;");
		plsqlBlock.append("   password  varchar2(100) := ?;");
		plsqlBlock.append("   code varchar2(1000) := ?; ");
		plsqlBlock.append("   status number; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		plsqlBlock.append("  obaas.OBAAS_RESET_PWD(project_id,reqtype,code, email ,password,p_res,status); ");
		plsqlBlock.append("   ? := code; ");
		plsqlBlock.append("   ? := p_res.stringify; ");
		plsqlBlock.append("   ? := status; ");
		plsqlBlock.append(" end; ");
		
		return plsqlBlock.toString();
	}
	
	/**
	 * Makes a value safe to place inside a double-quoted HTML attribute by escaping the five
	 * markup-significant characters; null becomes "".
	 */
	private static String escapeHtmlAttribute(String value) {
		if (value == null) {
			return "";
		}
		// `&` is replaced first so the entities added afterwards are not escaped again. For
		// example, `a&"b` becomes `a&amp;&quot;b`.
		return value.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}
	
	/**
	 * Calls the OBAAS_SEND_EMAIL procedure
	 */
	private String sendEmailConnectionStatement() {
		// The authentication method is fixed inside the block, so only four values are bound
		// before the two outputs.
		StringBuilder plsqlBlock = new StringBuilder();

		plsqlBlock.append(" declare ");
		plsqlBlock.append("  project_id  varchar2(100) := ?; ");
		plsqlBlock.append("  email_to  varchar2(100) := ?; ");
		plsqlBlock.append("  subject  varchar2(100) := ?;");
		plsqlBlock.append("  html  blob := ?;");
		plsqlBlock.append("  auth_method  varchar2(100) := 'STARTTLS';");
		plsqlBlock.append("   status number; ");
		plsqlBlock.append("   p_res json_object_t; ");
		plsqlBlock.append(" begin ");
		plsqlBlock.append("  obaas.OBAAS_SEND_EMAIL(project_id,email_to,subject,html,auth_method,status,p_res); ");
		plsqlBlock.append("   ? := status; ");
		plsqlBlock.append("   ? := p_res.stringify; ");
		plsqlBlock.append(" end; ");

		return plsqlBlock.toString();
	}

	/**
	 * Contains the exact placeholder tag that sendEmail replaces with the escaped link.
	 */
	private final String EMAIL_TEMPLATE = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Email Verification</title><style>body {font-family: Arial, sans-serif;background-color: #f4f4f4;margin: 0; padding: 0;}.container {width: 100%;max-width: 600px;margin: 0 auto;background-color: #ffffff;adding: 20px;border-radius: 5px;box-shadow: 0 0 10px rgba(0, 0, 0, 0.1); } .header {text-align: center;padding: 10px 0;border-bottom: 1px solid #e0e0e0;} .header h1 {margin: 0;font-size: 24px;color: #333333;} .content {padding: 20px;text-align: enter;} .content p {font-size: 16px;color: #666666;line-height: 1.5;} .content a {display: inline-block;margin-top: 20px;padding: 10px 20px;background-color: #007bff;color: #ffffff;text-decoration: none;border-radius: 5px;}.content a:hover {ackground-color: #0056b3;} .footer {text-align: center;padding: 10px 0;border-top: 1px solid #e0e0e0;font-size: 12px;color: #999999;}</style></head><body><div class=\"container\"><div class=\"header\"><h1>Email Verification</h1></div><div class=\"content\"><p>Hello,</p><p>Thank you for registering with us. Please click the button below to verify your email address:</p><a href={{verification_url}}>Verify Email</a><p>If you did not request this email, please ignore it.</p></div><div class=\"footer\"><p>&copy; 2024 Your Company. All rights reserved.</p></div></div></body></html>";
	
	/**
	 * Used for fine-level tracing of each call and warning-level reports of failures.
	 */
	private final Log log;
}
