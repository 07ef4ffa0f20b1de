/*
 * Serves the console endpoint for reading and updating a project's IDCS sign-in methods (identity
 * providers). GET and POST both turn the smethod query parameter into a provider name through
 * SUPPORTED_LOGIN_METHODS. Each then builds a ConsoleIDCSHelper from the admin credential handler,
 * loaded over the injected connection and CryptoAgent, and calls the helper. GET with smethod=*
 * walks every supported method and returns one object keyed by the short names; GET for a single
 * method and POST use the provider name directly. Field names are translated between the console's
 * ci/cs/active and the helper's CLIENTID/CLIENTSECRET/ACTIVE.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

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

@Dispatches({@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/signmethod")})
@Provides({HttpServletBase.class})
@EnabledBy({"feature.baas.enabled"})
public class IDCSIdpServlet extends BAASOperationServlet {

	// Injected agent; each request wraps it in a new IDCSSecretStoreAdapter to reach the stored
	// IDCS admin credentials.
	private final CryptoAgent crypto;

	@Inject
	public IDCSIdpServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		log.fine("IDCSIdpServlet GET");

		String smethod = req.getParameter("smethod");
		// A missing or unknown value becomes null and is rejected before any credentials are
		// loaded: "google" becomes "google-idcs", "*" becomes "ALL", and "Google" becomes null
		// because the keys are lowercase.
		smethod = parsesMethod(smethod);
		if (smethod == null) {
			BAAS.Response.onError(response, 400, "Invalid parameter smethod");
			return;
		}

		IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		IDCSSecretHandler handler;
		try {
			BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter);
			// A failed lookup logs the detail and answers with the exception's own code but a
			// fixed message, so the lookup's error text stays out of the response.
			handler = (IDCSSecretHandler) provider.getHandler();
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning(e.getMessage());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}

		ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler);
		// A single method returns ci, cs and active in full; only the smethod=* path strips the
		// client credentials.
		if (!smethod.equals("ALL")) {
			try {
				JsonObject finalResponse = getIdPDetails(helper, smethod);
				BAAS.Response.onSuccess(response, finalResponse);
			} catch (IDCSException e) {
				BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
			} catch (Exception e) {
				BAAS.Response.onError(response, 500, e.getMessage());
			}
			return;
		}

		JsonObjectBuilder respBuilder = Json.createObjectBuilder();

		for(Map.Entry<String,String> imethod : SUPPORTED_LOGIN_METHODS.entrySet()){
			try {
				JsonObject finalResponse = getIdPDetails(helper, imethod.getValue());
				// Each entry is keyed by the short name, such as "github", and keeps only active
				// once ci and cs are removed. Map.ofEntries gives no fixed iteration order, so key
				// order in the result can vary.
				respBuilder.add(imethod.getKey(), Json.createObjectBuilder(finalResponse).remove("ci").remove("cs"));
			} catch (IDCSException e) {
				// A 404 means that provider is not set up and is reported as active 0. Any other
				// IDCS error aborts the whole listing and drops the entries already built.
				if(e.getErrorCode() != 404) {
					BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
					return;
				}
				respBuilder.add(imethod.getKey(), Json.createObjectBuilder().add("active", 0));
			} catch (Exception e) {
				BAAS.Response.onError(response, 500, e.getMessage());
				return;
			}
		}
		BAAS.Response.onSuccess(response, respBuilder.build());
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.fine("IDCSIdpServlet POST");

		String smethod = request.getParameter("smethod");
		smethod = parsesMethod(smethod);
		if (smethod == null) {
			BAAS.Response.onError(response, 400, "Invalid parameter smethod");
			return;
		}

		JsonObject data = BAAS.Request.readBody(request.getInputStream());
		if (!BAAS.Request.checkBody(data, "ci", "cs", "active")) {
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

		// Renames the console fields to the helper's uppercase keys, the reverse of getIdPDetails.
		// ci and cs must be JSON strings and active a JSON number for these getters to succeed.
		JsonObject parsedData = Json.createObjectBuilder()
				.add("CLIENTID", data.getString("ci"))
				.add("CLIENTSECRET", data.getString("cs"))
				.add("ACTIVE", data.getInt("active")).build();
		try {
			JsonObject responseJson = helper.updateIdentityProvider(smethod, smethod.equals("EPW") ? "LocalIDPs" : "SocialIDPs", parsedData);
			BAAS.Response.onSuccess(response, responseJson);
		} catch (IDCSException e) {
			BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			BAAS.Response.onError(response, 500, e.getMessage());
			return;
		}
	}

	private static JsonObject getIdPDetails(
		ConsoleIDCSHelper helper, String smethod
	) throws IDCSException, Exception {
		// The local password provider is looked up under LocalIDPs and every social one under
		// SocialIDPs, for example "EPW" versus "facebook-idcs".
		JsonObject resp = helper.getIdentityProvider(smethod, smethod.equals("EPW") ? "LocalIDPs" : "SocialIDPs");
		return Json.createObjectBuilder()
				.add("ci", resp.getString("CLIENTID"))
				.add("cs", resp.getString("CLIENTSECRET"))
				.add("active", resp.getInt("ACTIVE")).build();
	}

	private static String parsesMethod(String smethod) {
		// a missing parameter is reported as an invalid one by the callers
		if(smethod == null) return null;
		if(smethod.equals("*")) return "ALL";
		return SUPPORTED_LOGIN_METHODS.get(smethod);
	}

	private static final Map<String, String> SUPPORTED_LOGIN_METHODS = Map.ofEntries(
		Map.entry("google", "google-idcs"),
		Map.entry("facebook", "facebook-idcs"),
		Map.entry("github", "github-idcs"),
		Map.entry("epw", "EPW")
	);

	private static final long serialVersionUID = -7147812646598104521L;
	private static final int SUCCESS = 1;
}
