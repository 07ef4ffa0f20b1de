package oracle.dbtools.baas.crypto;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletResponse;

/**
 * Base class for secret handler providers.
 * Credentials are fetched from the BAAS DB and decrypted through the secret store adapter;
 * subclasses decide how the resulting handler is built.
 */
public abstract class BAASSecretHandlerProvider {
	protected final Connection conn;
	private final BAASSecretStoreAdapter adapter;

	/**
	 * The project id comes from the BAAS_PROJECT_CTX session context, not from a bind. The three
	 * placeholders are the secret name (in), the credential BLOB (out) and an HTTP-style status
	 * (out).
	 */
	private static final String CREDENTIAL_SQL = "BEGIN\n OBAAS.OBAAS_CONSOLE_ORDS_CRED(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?); \nEND;";
	
	
	public BAASSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter) {
		this.conn = conn;
		this.adapter = adapter;
	}
	
	public abstract BAASSecretHandler getHandler() throws GetException;

	/**
	 * Return a credential by requesting it from the secret store and decrypting it.
	 * 
	 * @return the decrypted credential
	 * @throws GetException if an error occurred
	 */
	protected String fetchCredential(String secret) throws GetException {
		// The database returns bytes still in key store form, and the adapter turns them into the
		// plain credential text.
		byte[] enc_secret = _fetchCredentialFromDB(secret);
		return adapter.convertFromKeyStore(enc_secret);
	}


	/**
	 * Maps the procedure status onto GetException codes. 200 returns the BLOB bytes, and 403, 400
	 * and 503 keep their own code. Any other status becomes 500, and a SQLException becomes 502.
	 */
	private byte[] _fetchCredentialFromDB(String secret) throws GetException {
		try (CallableStatement stmt = conn.prepareCall(CREDENTIAL_SQL)) {
			stmt.setString(1, secret);
			stmt.registerOutParameter(2, Types.BLOB);
			stmt.registerOutParameter(3, Types.INTEGER);
			stmt.execute();
			// The status is read before the BLOB, so the BLOB is only read when the call reports
			// 200.
			int status = stmt.getInt(3);
			switch (status) {
				case HttpServletResponse.SC_OK -> {
					Blob creds = stmt.getBlob(2);
					try {
						return creds.getBinaryStream().readAllBytes(); // should be encrypted
					} catch (Exception e) {
						throw new GetException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
					}
				}
				case HttpServletResponse.SC_FORBIDDEN -> throw new GetException(HttpServletResponse.SC_FORBIDDEN, "Invalid Project!");
				case HttpServletResponse.SC_BAD_REQUEST -> throw new GetException(HttpServletResponse.SC_BAD_REQUEST, "Invalid Secret Request!");
				case HttpServletResponse.SC_SERVICE_UNAVAILABLE -> throw new GetException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Failed to fetch credentials!");
				default -> throw new GetException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown Server Error!");
			}
		} catch (SQLException e) {
			throw new GetException(HttpServletResponse.SC_BAD_GATEWAY, e);
		}

	}


	/**
	 * An exception thrown when a credential cannot be fetched, carrying an HTTP status code.
	 */
	public static class GetException extends Exception {
		private final int code;

		GetException(int code, String message) {
			super(message);
			this.code = code;
		}

		GetException(int code, Exception e) {
			super(e);
			this.code = code;
		}
		
		public final int getCode() {
			return code;
		}
	}

}
