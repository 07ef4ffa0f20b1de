/*
 * Registers a user for a project. The POST body is checked, then the whole JSON document is
 * serialized into a BLOB and passed with the project id to the OBAAS_AUTH_ADD_USER database
 * procedure. The procedure's status and JSON reply become the HTTP response. A status other than
 * 200 is sent as the HTTP error code with the reply as the message, and any exception is logged
 * and answered with 500. The project id comes from the base class, which sets it before doPost
 * runs.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Blob;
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

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/srp/useradd"))
@Provides(HttpServletBase.class)
@EnabledBy(BAASSettings.BAAS_FEATURE)
public class AddUserServlet extends BAASOperationServlet {

	@Inject
	AddUserServlet(Log log, Connection conn, PathTemplates pathTemplates,
			SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		log.fine("adduserservlet constructor");
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());

		// Rejects the request with 400 when BAAS.Request.checkBody fails for REQ_BODY_FIELDS,
		// before any database work.
		var check = BAAS.Request.checkBody(jsonObject, REQ_BODY_FIELDS);
		if(!check) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
			return;
		}
		
		// Starts from every received member, so the procedure gets the full request document and
		// not only the checked fields.
		JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder(jsonObject);
		jsonObjectBuilder.add("password", "password");
		
		try {
			String plsqlBlock = buildAddUserConnectionStatement();
			String projectId = this.project.getProjectId();

			// The statement is closed by try-with-resources. The Blob is freed in its own finally
			// block, which also runs on the early error return.
			try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {

	        var byteArray = jsonObjectBuilder.build().toString().getBytes();
	        Blob blob = conn.createBlob();
	        try {
	        blob.setBytes(1, byteArray);
	        
	        // Bind positions follow the order of the ? markers in the block: 1 is the document, 2
	        // the project id, 3 the status out parameter and 4 the reply out parameter.
	        stmt.setBlob(1, blob);
	        stmt.setString(2, projectId);
			stmt.registerOutParameter(3, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(4, java.sql.Types.CHAR);
			stmt.execute();

			int status = stmt.getInt(3);
			String response = stmt.getString(4);
			// The procedure reports HTTP-style codes, so any code other than 200 is used directly
			// as the response status.
			if (status != HttpServletResponse.SC_OK) {
				BAAS.Response.onError(resp, status, response);
				return;
			}
			BAAS.Response.onSuccess(resp, response);
	        } finally {
	        	blob.free();
	        }
			}

		} catch (Exception e) {
			this.log.severe(e);
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Server Error");
			return;
		}
	}
	
	/**
	 * Builds an anonymous PL/SQL block with two input and two output markers. The reply object is
	 * stringified so that it can come back as a CHAR out parameter.
	 */
	private String buildAddUserConnectionStatement() {
        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append("DECLARE \n");
        plsqlBlock.append("    doc_data BLOB := ?; \n");
        plsqlBlock.append("    p_response JSON_OBJECT_T; \n");
        plsqlBlock.append("    status NUMBER; \n");
        plsqlBlock.append("    project_id varchar2(100) := ?;");
        plsqlBlock.append("BEGIN \n");
        plsqlBlock.append("    OBAAS.OBAAS_AUTH_ADD_USER(project_id, doc_data, p_response, status); \n");
        plsqlBlock.append("    ? := status; \n");
        plsqlBlock.append("    ? := p_response.stringify; \n");
        plsqlBlock.append("END;");
        return plsqlBlock.toString();
    }
	/**
	 * Names of the members the request body must carry.
	 */
	private final static String[] REQ_BODY_FIELDS = new String[] {"n","g","k","first_name","last_name","email","v","s"};
	private static final long serialVersionUID = -7147812646599104529L;
	
}
