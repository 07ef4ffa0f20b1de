/*
 * Changes a user's password data for a project. The POST body supplies the email, a reset code,
 * the new verifier V and a salt, which are passed with the project id to the OBAAS_SRP_CHANGEPWD
 * procedure. Only a procedure status of 200 counts as success. Any other status or any exception
 * becomes a 400 "invalid code" error, with the reply or exception logged at info level.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/srp/resetpwd"))
@Provides(HttpServletBase.class)
@EnabledBy(BAASSettings.BAAS_FEATURE)
public class ResetPwdServlet extends BAASOperationServlet {
	private SecureEntropy secureEntropy;

	@Inject
	ResetPwdServlet(Log log, Connection conn, PathTemplates pathTemplates,
			SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		this.secureEntropy = secureEntropy;
		log.fine("reset password servlet constructor");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());
		// JsonObject.getString throws when a member is missing or is not a string, and doPost does
		// not catch that exception.
		String email = jsonObject.getString("email");
		String code = jsonObject.getString("code");
		String verifier = jsonObject.getString("V");
		String salt = jsonObject.getString("salt");

		// A false result covers both a rejected code and a database failure.
		if(!this.resetPwd(email, code, verifier, salt)) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "invalid code");
		}
	}
	/**
	 * Placeholders are numbered by their position in the DECLARE section: email, project id, salt,
	 * verifier and code, then the reply and the status. This is not the argument order of the
	 * procedure call, which takes code before salt.
	 */
	private String resetPwdConnectionStmt () {
		StringBuilder sb = new StringBuilder();
		sb.append("DECLARE\n");
		sb.append("    email VARCHAR2(200) := ?;\n");
		sb.append("    project_id VARCHAR2(200) := ?;\n");
		sb.append("    salt VARCHAR2(200) := ?;\n");
		sb.append("    verifier VARCHAR2(200) := ?;\n");
		sb.append("    code VARCHAR2(200) := ?;\n");
		sb.append("    p_response JSON_OBJECT_T;\n");
		sb.append("    status NUMBER;\n");
		sb.append("BEGIN\n");
		sb.append("    obaas.OBAAS_SRP_CHANGEPWD(project_id, email, code, salt, verifier, p_response, status);\n");
		sb.append("    ? := p_response.stringify;\n");
		sb.append("    ? := status;\n");
		sb.append("END;\n");
		
		return sb.toString();
	}
		
	/**
	 * Binds the values, runs the block and reports whether the status was 200; the reply text is
	 * used only for logging.
	 */
	private boolean resetPwd(String email, String code, String verifier, String salt) {
		
		try {
            String plsqlBlock = resetPwdConnectionStmt();

			try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {

			// Setter indexes must match the placeholder order in resetPwdConnectionStmt, which
			// differs from this method's parameter order.
			stmt.setString(1, email);
			stmt.setString(2, this.project.getProjectId());
			stmt.setString(3, salt);
			stmt.setString(4, verifier);
			stmt.setString(5, code);

			stmt.registerOutParameter(6, java.sql.Types.CHAR);
			stmt.registerOutParameter(7, java.sql.Types.NUMERIC);
			stmt.execute();
			
			String response = stmt.getString(6);
			int status = stmt.getInt(7);
			if (status == HttpServletResponse.SC_OK)
				return true;

			this.log.info("ResetPwd[Status: %d, Message: %s]".formatted(status, response));
			return false;
			}
		} catch (Exception e) {
			this.log.info(e);
			return false;
		}
	}

}
