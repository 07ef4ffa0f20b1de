package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

/**
 * Prepares an identity domain for a project, with the bearer token of the domain's administrator:
 * the claims of its tokens, the signing key's access, and the project's app.
 */
public class IDCSSetup {
    private final String domainURL;
    private final String accessToken;

    /**
     * The tokens a custom claim is added to: access tokens, identity tokens or both.
     */
    public enum CustomClaimTokenType {
        AT, IT, BOTH
    }

    /**
     * @param domainURL - the identity domain's URL
     * @param accessToken - a bearer token of the domain's administrator
     */
    public IDCSSetup(String domainURL, String accessToken) {
        this.domainURL = domainURL;
        this.accessToken = accessToken;
    }

    /**
     * Adds a claim to the tokens the domain issues
     * @param name - name of the claim
     * @param value - its value: an expression such as $user.emails.0.verified
     * @param tokenType - the tokens that get it
     * @throws IDCSException with the service's detail and status, if it refuses
     */
    public void addCustomClaim(String name, String value, CustomClaimTokenType tokenType) throws IDCSException, IOException, InterruptedException {
        JsonObject claim = Json.createObjectBuilder()
                                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:CustomClaim"))
                                .add("name", name)
                                .add("value", value)
                                .add("expression", true)
                                .add("mode", "always")
                                .add("tokenType", tokenType.name())
                                .add("allScopes", true)
                                .build();
        send("POST", "/admin/v1/CustomClaims", claim, 201, "addCustomClaim");
    }

    /**
     * Lets clients read the domain's signing certificate without a token, so that they can check
     * the tokens' signatures
     * @throws IDCSException with the service's detail and status, if it refuses
     */
    public void makeSigningKeyPublic() throws IDCSException, IOException, InterruptedException {
        JsonObject patch = Json.createObjectBuilder()
                                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:PatchOp"))
                                .add("Operations", Json.createArrayBuilder().add(Json.createObjectBuilder()
                                        .add("op", "replace")
                                        .add("path", "signingCertPublicAccess")
                                        .add("value", true)))
                                .build();
        send("PATCH", "/admin/v1/Settings/Settings", patch, 200, "makeSigningKeyPublic");
    }

    /**
     * Creates the project's app: a confidential client that gets tokens of its own (client
     * credentials, for the console's administration of the domain) and of its users (a JWT bearer
     * assertion, the authn token of a social sign-in), to whose redirect URI a social sign-in
     * comes back, and to whose error page one of an unregistered user
     * @param projectId - the project
     * @param redirectUri - where a social sign-in posts its authn token
     * @param errorUri - where a social sign-in of an unregistered user posts its details
     * @return the app: clientID, clientSecret and domainURL
     * @throws IDCSException with the service's detail and status, if it refuses
     */
    public JsonObject setupIDCSApps(String projectId, String redirectUri, String errorUri) throws IDCSException, IOException, InterruptedException {
        JsonObject app = Json.createObjectBuilder()
                                .add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:schemas:oracle:idcs:App"))
                                .add("displayName", "baas-" + projectId)
                                .add("isOAuthClient", true)
                                .add("clientType", "confidential")
                                .add("allowedGrants", Json.createArrayBuilder().add("client_credentials").add("urn:ietf:params:oauth:grant-type:jwt-bearer"))
                                .add("redirectUris", Json.createArrayBuilder().add(redirectUri))
                                .add("errorPageUrl", errorUri)
                                .add("active", true)
                                .build();
        JsonObject created = send("POST", "/admin/v1/Apps", app, 201, "setupIDCSApps");
        return Json.createObjectBuilder()
                    .add("clientID", created.getString("name"))
                    .add("clientSecret", created.getString("clientSecret"))
                    .add("domainURL", domainURL)
                    .build();
    }

    /**
     * Sends the JSON to the domain's path with the administrator's token
     * @return the answer, if its status is the expected one
     * @throws IDCSException with the answer's detail and status, else
     */
    private JsonObject send(String method, String path, JsonObject body, int expected, String operation) throws IDCSException, IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(domainURL + path))
                                        .header("Content-Type", "application/scim+json")
                                        .header("Authorization", "Bearer " + accessToken)
                                        .method(method, HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                                        .build();
        HttpResponse<InputStream> response = HttpClient.newHttpClient().send(request, BodyHandlers.ofInputStream());
        JsonObject answer;
        try (JsonReader reader = Json.createReader(response.body())) {
            answer = reader.readObject();
        }
        if (response.statusCode() == expected) {
            return answer;
        }
        throw new IDCSException(operation + "::" + answer.getString("detail", "Internal server error!"), response.statusCode());
    }
}
