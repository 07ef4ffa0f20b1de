/*
 * Returns SRP group parameters for an email within a project. When the OBAAS_SRP_GETKEY procedure
 * reports status 200, N, K and G come from its reply, with the stored lowercase n, k and g renamed
 * to uppercase. When it reports another status, or any step throws, the reply is built instead
 * from the fixed prime, generator 2 and a fresh 128-bit random K. Both branches therefore answer
 * with success and the same three field names. The random source is taken from the injected
 * SecureEntropy at construction and is kept for the servlet's lifetime.
 */
package oracle.dbtools.baas.SrpServlet;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.SecureRandom;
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

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/srp/getsharedkey"))
@Provides(HttpServletBase.class)
@EnabledBy(BAASSettings.BAAS_FEATURE)
public class GetSharedKeyServlet extends BAASOperationServlet {
	// The 2048-bit safe prime group of RFC 5054 (generator 2), answered for an email without a key
	private static final BigInteger RFC5054_N_2048 = new BigInteger("AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050"
			+ "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A996"
			+ "2F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D"
			+ "32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C382"
			+ "71AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
	/**
	 * Used only for the fallback K value.
	 */
	private SecureRandom random;

	@Inject
	GetSharedKeyServlet(Log log, Connection conn, PathTemplates pathTemplates,
			SecureEntropy secureEntropy) {
		super(conn, log, pathTemplates);
		this.random = secureEntropy.secureRandom();
		log.fine("Getsharedkeyervlet constructor");
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.log.info("GetSharedKeyServlet doGet");
		// The email query parameter goes straight to the lookup; a missing parameter gives null.
		String email = req.getParameter("email");
		
		// Null here means either a non-200 status or a failure during the lookup; the two cases
		// are not told apart.
		JsonObject keyInfo = getStoredKey(email);

		if(keyInfo != null) {
			BAAS.Response.onSuccess(resp, keyInfo);
			return;
		}
		
		BigInteger N = RFC5054_N_2048;
		BigInteger G = BigInteger.TWO;
		// Uniform over 0 to 2^128 - 1, drawn anew on every fallback request.
		BigInteger k = new BigInteger(128, random);
		
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		// BigInteger.toString() gives decimal digits, so this branch sends N and G in base 10 (G
		// is "2"). The stored branch sends whatever text the database holds.
		jsonObject.add("N", N.toString());
		jsonObject.add("G", G.toString());
		jsonObject.add("K", k.toString());
		String response = jsonObject.build().toString();
		BAAS.Response.onSuccess(resp, response);
	}
	
	/**
	 * Bind order is 1 email and 2 project id, then 3 reply text and 4 status as out parameters;
	 * the out order is the reverse of the add-user block's.
	 */
	private String getSharedKeyStmt () {
		StringBuilder sb = new StringBuilder();
		sb.append("DECLARE\n");
		sb.append("    email VARCHAR2(200) := ?;\n");
		sb.append("    project_id VARCHAR2(200) := ?;\n");
		sb.append("    p_response JSON_OBJECT_T;\n");
		sb.append("    status NUMBER;\n");
		sb.append("BEGIN\n");
		sb.append("    obaas.OBAAS_SRP_GETKEY(project_id, email, p_response, status);\n");
		sb.append("    ? := p_response.stringify;\n");
		sb.append("    ? := status;\n");
		sb.append("END;\n");
		
		return sb.toString();
	}
	
	private JsonObject getStoredKey(String email) {
			
		try {
			String plsqlBlock = getSharedKeyStmt();

			try (CallableStatement stmt = conn.prepareCall(plsqlBlock)) {

			stmt.setString(1, email);
			stmt.setString(2, this.project.getProjectId());
			
			stmt.registerOutParameter(3, java.sql.Types.CHAR);
			stmt.registerOutParameter(4, java.sql.Types.NUMERIC);

			stmt.execute();
			
			String response = stmt.getString(3);
			int status = stmt.getInt(4);
			
			// Logs the full procedure reply at info level on every call.
			this.log.info("GetStoredKey[Status: %d, Message: %s]".formatted(status, response));
			if (status != HttpServletResponse.SC_OK)
				return null;

			// The reply must be a JSON object with string members n, k and g; otherwise the
			// exception path returns null and the caller uses the fallback.
			JsonObject jobj = Json.createReader(new StringReader(response)).readObject();
	
			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("N", jobj.getString("n"));
			builder.add("K", jobj.getString("k"));
			builder.add("G", jobj.getString("g"));

			return builder.build();
			}

		} catch (Exception e) {
			// Any failure, including a database error, is logged and reported as no stored key.
			this.log.warning(e);
			return null;
		}
	}

	
	private static final long serialVersionUID = -7147812646599104519L;
}
