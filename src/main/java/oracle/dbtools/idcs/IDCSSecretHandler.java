package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * OAuth2 Secrets handler implementation for IDCS Oauth2 v1 token endpoint 
 */
public class IDCSSecretHandler implements BAASSecretHandler {
	/** 
	 * Base64 encoded credential ("clientId" + ":" + "clientSecret") 
	 */
	private final byte[] credential;
	/**
	 * IDCS custom domain base URL
	 */
	private final String domainURL;
	/** 
	 * IDCS client ID for authentication
	 */
	private final String clientId;
	
	/**
	 * IDCS Secrets handler constructor
	 * 
	 * @param domainURL Custom domain URL
	 * @param clientId IDCS App client ID
	 * @param clientSecret IDCS App client secret
	 */
	/* package */IDCSSecretHandler(String domainURL, String clientId, String clientSecret) {
		this.domainURL = domainURL;
	    this.clientId = clientId;		
		var encoder = Base64.getEncoder();
		// This holds the Basic authentication value. For example, client "a" with secret "b" gives
		// "a:b", which encodes to "YTpi".
		credential = encoder.encode((clientId+":"+clientSecret).getBytes());
	}	
	
	/**
	 * Call IDCS token endpoint for an OAuth2 client_credentials access token with All user scope
	 * 
	 * @return OAuth2 client_credentials access token
	 */
	@Override
	final public String getAccessToken() {
		var reqURL = domainURL + "/oauth2/v1/token";
		// The client_credentials grant sends no user credentials, only the Basic header built in
		// the constructor.
		var requestBody = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";
		var headers = Map.of(
		    "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8",
	        "Authorization", "Basic "+new String(credential)
		);
		
		// A new client is built on every call, so no connection state is shared between token
		// requests.
		var httpClient = HttpClient.newBuilder().build();
		
		var requestBuilder = HttpRequest.newBuilder()
			    .uri(URI.create(reqURL))
			    .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
		
		headers.forEach(requestBuilder::header);
		
		HttpRequest request = requestBuilder.build();
		try {
			JsonObject responseJson = null;		
			HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
			int statusCode = response.statusCode();
			InputStream responseBody = response.body();
			String token = null;
		   
			// Any status other than 200 returns null without reading the body.
			try (responseBody) {
			if (statusCode == HttpURLConnection.HTTP_OK) {
				JsonReader reader = Json.createReader(responseBody);	
				responseJson = reader.readObject();
				reader.close();

				// A missing or non-string access_token throws inside the try and also ends in
				// null.
				token = responseJson.getString("access_token");
			}			
			}
			
			return token;		
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return null;
		}			
	}

	/**
	 * Get the OAuth2 Client_ID
	 * 
	 * @returns Optionally return the OAuth2 client_credentials client_id
	 */
	@Override
	final public String getClientId() {
		return clientId;
	}

	/**
	 * Get the domain URL
	 * 
	 * @returns Optionally return the domain url
	 */
	@Override
	final public String getDomainURL() {
		return domainURL;
	}
}
