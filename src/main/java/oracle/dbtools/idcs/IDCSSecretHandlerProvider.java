package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;

/**
 * Gives the identity service credentials of the connection's project: its app, stored under the
 * secret name "idcs" in the form {@link IDCSSetup#setupIDCSApps} answers.
 */
public class IDCSSecretHandlerProvider extends BAASSecretHandlerProvider {
	private static final String SECRET = "idcs";

	public IDCSSecretHandlerProvider(Connection conn, IDCSSecretStoreAdapter adapter) {
		super(conn, adapter);
	}

	@Override
	public BAASSecretHandler getHandler() throws GetException {
		JsonObject app = Json.createReader(new StringReader(fetchCredential(SECRET))).readObject();
		return new IDCSSecretHandler(app.getString("domainURL"), app.getString("clientID"), app.getString("clientSecret"));
	}
}
