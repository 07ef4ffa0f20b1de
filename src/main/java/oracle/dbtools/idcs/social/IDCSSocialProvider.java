/*
 * Runs a social sign-in flow against an identity domain's REST endpoints. It fetches a
 * client-credentials access token and reads the authenticate form to find a configured social
 * identity provider and its request state. It can also trade an authentication token for tokens by
 * the JWT bearer grant, and register a social user from an error context. getAuthorization caches
 * its token in auth, and getSocialIdp and registerSocial both call it, so one successful fetch
 * serves every later call on the same object. Each request builds its own HttpClient, and HTTP or
 * parse failures come back as null, which the callers that throw turn into exceptions.
 */
package oracle.dbtools.idcs.social;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class IDCSSocialProvider {
    private final String clientID;
    private final String clientSecret;
    private final String domainURL;
    private static final String AUTHENTICATE_REST_EP = "/sso/v1/sdk/authenticate";
	/**
	 * Cached access token: null until a fetch succeeds, and set back to null when a fetch gets a
	 * non-200 reply.
	 */
	private String auth;
	
	public IDCSSocialProvider(String clientID, String clientSecret, String domainURL) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
		this.domainURL = domainURL;
		this.auth = null;
    }
	
	public String getAuthorization() {
		// Once a token is cached it is returned with no request, and nothing in this class clears
		// it.
		if (auth != null) return auth;
	    String reqURL = this.domainURL + "/oauth2/v1/token";
	    String cred = this.clientID + ":" + this.clientSecret;
	    // Client-credentials grant; the token is later sent as a Bearer header to the authenticate
	    // endpoint.
	    String requestBody = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";
	    // Create Base64 encoded client credentials (client ID and client secret)
	    Base64.Encoder enc = Base64.getEncoder();
	    // HTTP Basic credentials are the Base64 of "id:secret" in the platform default charset,
	    // e.g. id "a" and secret "b" give "YTpi".
	    String encoded = enc.encodeToString(cred.getBytes());
	    // Set the authorization headers
	    Map<String, String> headers = Map.of("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8", "Authorization", "Basic " + encoded);
	    // Create a new HTTP client
	    HttpClient httpClient = HttpClient.newBuilder().build();
	    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
	        .uri(URI.create(reqURL))
	        .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
	    // Set the headers on the request
	    headers.forEach(requestBuilder::header);
	    HttpRequest request = requestBuilder.build();
	    // Send the request and get the response
	    try {
	        JsonObject responseJson = null;
	        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
	        int statusCode = response.statusCode();
	        InputStream responseBody = response.body();
        	String token = null;
	        // Try-with-resources closes the body stream whether or not the status was 200.
	        try (responseBody) {
	            if (statusCode == 200) {
	                // Parse the response JSON
	                JsonReader reader = Json.createReader(responseBody);
	                responseJson = reader.readObject();
	                reader.close();
	                token = responseJson.getString("access_token");
	            }
	        }
	        // The assignment both caches and returns the token; a non-200 reply stores null, so
	        // the next call tries again.
	        return this.auth = token;
	    } catch (Exception e) {
	        // Any failure here, such as network errors, interruption, or a reply without a string
	        // access_token, yields null and leaves auth as it was.
	        return null;
	    }
	}
	
	/**
	 * Gets the authenticate form with the Bearer token; returns the parsed body only on status
	 * 200, else null.
	 */
	private JsonObject getAuthForm(String auth) {
	    String reqURL = this.domainURL + AUTHENTICATE_REST_EP;
	    // Create a new HTTP client
	    HttpClient httpClient = HttpClient.newHttpClient();
	    // Create a new HTTP request
	    HttpRequest request = HttpRequest.newBuilder()
	            .uri(URI.create(reqURL))
	            .header("Authorization", "Bearer " + auth)
	            .GET()
	            .build();
	    // Send the request and get the response
	    try {
	        JsonObject responseJson = null;
	        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
	        int statusCode = response.statusCode();
	        InputStream responseBody = response.body();
	        if (statusCode == 200) {
	            // Parse the response JSON
	            JsonReader reader = Json.createReader(responseBody);
	            responseJson = reader.readObject();
	            reader.close();
	        }
	        responseBody.close();
	        return responseJson;
	    } catch (Exception e) {
	        return null;
	    }
	}
	
	/**
	 * Linear scan that returns the index of the first entry whose idpName equals the argument, or
	 * -1; entries with no idpName key are skipped.
	 */
	private static int searchJsonArray(JsonArray jsonArray, String idpName) {
	    for (int i = 0; i < jsonArray.size(); i++) {
	        JsonObject jsonObject = jsonArray.getJsonObject(i);
	        if (jsonObject.containsKey("idpName") && jsonObject.getString("idpName").equals(idpName)) {
	            return i; // Found!
	        }
	    }
	    return -1; // Not found!
	}
	
	/**
	 * Depends on call order: the token comes first, then the form, then the provider lookup. A
	 * null at either of the first two steps becomes an exception rather than a null return.
	 */
	public JsonObject getSocialIdp(String idpName) throws Exception {
		String auth = this.getAuthorization();
		if (auth == null) throw new Exception("Error getting authorization token!"); 
		JsonObject res = this.getAuthForm(auth);
		if (res == null) throw new Exception("Error getting auth form!"); 
		String requestState = res.getString("requestState");
        // If the form has no IDP object, getJsonObject gives null and the chained call throws
        // NullPointerException to the caller.
        JsonArray idpDetails = res.getJsonObject("IDP").getJsonArray("configuredIDPs");
        int idx = IDCSSocialProvider.searchJsonArray(idpDetails, idpName);
    	if (idx == -1) throw new Exception(idpName + " is not configured for this domain!");
        // Keeps only the request state and the matched provider's id, name and type. The request
        // state is what registerSocial later expects as its argument.
        return Json.createObjectBuilder()
        		.add("requestState", requestState)
        		.add("idpId", idpDetails.getJsonObject(idx).getString("idpId"))
        		.add("idpName", idpDetails.getJsonObject(idx).getString("idpName"))
        		.add("idpType", idpDetails.getJsonObject(idx).getString("idpType"))
        		.build();
	}
	
	/**
	 * Does not use the cached token: every call sends Basic client credentials and returns the
	 * parsed token reply on 200, else null.
	 */
	public JsonObject getTokensFromAuthnToken(String authnToken) {
	    // Set the endpoint URL
	    String reqURL = this.domainURL + "/oauth2/v1/token";
	    String cred = this.clientID + ":" + this.clientSecret;
	    // Form body for the URL-encoded JWT bearer grant type, with offline_access added to the
	    // scope. authnToken is appended unchanged, so the caller must pass a form-safe value.
	    String requestBody = "grant_type=urn%3Aietf%3A" +
	    		"params%3Aoauth%3Agrant-type%3Aj" +
	    		"wt-bearer&scope=urn:opc:idm:__" +
	    		"myscopes__+offline_access&assert" +
	    		"ion=" +
	    		authnToken;
	    // Create basic authorization header value
	    Base64.Encoder enc = Base64.getEncoder();
	    String encoded = enc.encodeToString(cred.getBytes());
	    // Set the authorization headers
	    Map<String, String> headers = Map.of("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8", "Authorization", "Basic " + encoded);
	    // Create a new HTTP client
	    HttpClient httpClient = HttpClient.newBuilder().build();
	    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
	        .uri(URI.create(reqURL))
	        .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
	    // Set the headers on the request
	    headers.forEach(requestBuilder::header);
	    HttpRequest request = requestBuilder.build();
	    // Send the request and get the response
	    try {
	        JsonObject responseJson = null;
	        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
	        int statusCode = response.statusCode();
	        InputStream responseBody = response.body();
	        if (statusCode == 200) {
	            // Parse the response JSON
	            JsonReader reader = Json.createReader(responseBody);
	            responseJson = reader.readObject();
	            reader.close();
	        }
	        responseBody.close();
	        return responseJson;
	    } catch (Exception e) {
	        return null;
	    }
	}
	/**
	 * The error handler is built from the client secret. A null result from handleSocialError
	 * stops the call before any token or network request is made.
	 */
	public JsonObject registerSocial(String errorCtx, String requestState) throws Exception {
		IDCSSocialErrorHandler handler = new IDCSSocialErrorHandler(this.clientSecret);
		JsonObject data = handler.handleSocialError(errorCtx);
		if (data == null) throw new Exception("Could not decrypt errorCtx!");
		String auth = this.getAuthorization();
		if (auth == null) throw new Exception("Could not get authentication token!");
	    String reqURL = this.domainURL + AUTHENTICATE_REST_EP;
	    String familyName = null;
	    // familyName is optional: a missing key or non-string value throws inside getString and
	    // falls back to "-". userName, email and givenName have no fallback, so their absence
	    // propagates as an exception.
	    try {
	    	familyName = data.getString("familyName");
	    } catch (Exception e){
	    	familyName = "-";
	    };
	    JsonObject socialSCIMAttrs = Json.createObjectBuilder()
	    		.add("userName", data.getString("userName"))
	    		.add("email", data.getString("email"))
	    		.add("givenName", data.getString("givenName"))
	    		.add("familyName", familyName)
	    		.build();
	    // Registration body: the socialRegister operation maps the user by email and echoes the
	    // requestState from the earlier form.
	    JsonObject jsonBody = Json.createObjectBuilder()
	    		.add("op", "socialRegister")
	    		.add("socialSCIMAttrs", socialSCIMAttrs)
	    		.add("userMappingAttr", "email")
	    		.add("requestState", requestState)
	    		.build();
	    Map<String, String> headers = Map.of("Content-Type", "application/json", "Authorization", "Bearer " + auth);
	    // Create a new HTTP client
	    HttpClient httpClient = HttpClient.newBuilder().build();
	    // Set the request body and headers
	    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
	        .uri(URI.create(reqURL))
	        .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
	    // set the headers on the request
	    headers.forEach(requestBuilder::header);
	    HttpRequest request = requestBuilder.build();
	    // send the request and get the response
	    try {
	        JsonObject responseJson = null;
	        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
	        int statusCode = response.statusCode();
	        InputStream responseBody = response.body();
	        if (statusCode == 200) {
	            // Parse the response JSON
	            JsonReader reader = Json.createReader(responseBody);
	            responseJson = reader.readObject();
	            reader.close();
	        }
	        responseBody.close();
	        return responseJson;
	    } catch (Exception e) {
	        // Unlike the earlier checks, failures of the request itself are returned as null
	        // rather than thrown.
	        return null;
	    }
	}
}
