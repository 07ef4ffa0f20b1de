/*
 * Serves the console endpoint that reads and replaces a project's IDCS password policy. Both
 * handlers load the IDCS admin credential handler through a fresh IDCSSecretStoreAdapter over the
 * injected connection and CryptoAgent and wrap it in ConsoleIDCSHelper. They pass the helper's
 * JSON result, or its error code, back through BAAS.Response. POST validates the body before
 * touching the credential store, so a malformed request fails without a credential lookup.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches({@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/pwdpolicy")})
@Provides({HttpServletBase.class})
@EnabledBy({"feature.baas.enabled"})
public class IDCSPwdPolicy extends BAASOperationServlet {
	
	// Shared by both handlers and used only to build the per-request secret store adapter.
	private final CryptoAgent crypto;

	@Inject
	public IDCSPwdPolicy(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		log.fine("IDCSPwdPolicy POST");

		this.pathTemplates.matchedTemplate(request);

		JsonObject policyData = BAAS.Request.readBody(request.getInputStream());
		// All five policy keys must pass checkBody; otherwise nothing is sent to IDCS and the
		// request gets a 400.
		if(!BAAS.Request.checkBody(policyData, "max_pwd_len", "upper_case", "lower_case", "num_char", "special_num")) {
			BAAS.Response.onError(response, 400, "Invalid Request Body");
			return;
		}

		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		IDCSSecretHandler handler;
		try {
			BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e.getMessage());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}

		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler);		
		try {
			// The parsed body is handed over as read rather than rebuilt into uppercase helper
			// keys, so the helper receives max_pwd_len, upper_case and the rest exactly as sent.
			JsonObject res = helper.updatePasswordPolicy(policyData, "PasswordPolicy");
			BAAS.Response.onSuccess(response, res);
		}
		 catch (IDCSException e) {
			BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			BAAS.Response.onError(response, 500, e.getMessage());
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.fine("IDCSPwdPolicy GET");

		this.pathTemplates.matchedTemplate(request);

		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		IDCSSecretHandler handler;
		try {
			BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter);
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			// A credential lookup failure logs the detail and replies with the exception's code
			// and a fixed message.
			log.warning(e.getMessage());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}

		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler);
		try {
			// GET needs no parameters or body; it reads the same fixed "PasswordPolicy" name that
			// POST updates.
			JsonObject res = helper.getPasswordPolicy("PasswordPolicy");
			BAAS.Response.onSuccess(response, res);
		}
		 catch (IDCSException e) {
			BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			BAAS.Response.onError(response, 500, e.getMessage());
		}
	}
	private static final long serialVersionUID = -7147812646598104521L;
	private static final int SUCCESS = 1;
}
