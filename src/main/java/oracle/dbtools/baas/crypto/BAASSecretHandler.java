package oracle.dbtools.baas.crypto;

/**
 * The credentials of a project for an identity provider or identity service, as read from the
 * secret store. What a kind of credentials does not have is null.
 */
public interface BAASSecretHandler {

	/**
	 * @return an access token that the credentials obtain, or null
	 */
	default String getAccessToken() {
		return null;
	}

	/**
	 * @return the client id, or null
	 */
	default String getClientId() {
		return null;
	}

	/**
	 * @return the URL of the service the credentials are for, or null
	 */
	default String getDomainURL() {
		return null;
	}
}
