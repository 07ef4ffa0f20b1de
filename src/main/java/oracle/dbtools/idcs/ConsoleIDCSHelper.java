package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Wraps IDCS admin REST calls (SCIM payloads). Each public method gets a bearer token, sends one
 * request and either returns a simplified JSON result or throws IDCSException with the server's
 * "detail" text and the HTTP status. A missing token always gives status 503.
 */
public class ConsoleIDCSHelper {
    private final IDCSSecretHandler handler;

    /**
     * Null until the first successful fetch in getAuthorization.
     */
    private String accessToken;
    private static final String NO_AUTH_TOKEN = "Could not retrieve authentication token!";

    /**
     * Constructor
     * @param handler - IDCSSecretHandler object that handles access token fetching
     */
    public ConsoleIDCSHelper(final IDCSSecretHandler handler) {
        // The handler supplies both the token and the domain URL that prefixes every request path.
        this.handler = handler;
        accessToken = null;
    }

    /**
     * Constructor that builds its own secret handler from the given credentials
     * @param clientId - OIDC App clientId
     * @param clientSecret - OIDC App Client Secret
     * @param domainURL - IDCS Domain
     */
    protected ConsoleIDCSHelper(final String clientId, final String clientSecret, final String domainURL) {
        // The handler takes the domain first, so the argument order differs from this
        // constructor's.
        this(new IDCSSecretHandler(domainURL, clientId, clientSecret));
    }

    /**
     * Helper function to retrieve the authorization token
     * @return - String authtoken
     */
    private String getAuthorization() {
        // Only a non-null token is kept, so a failed fetch is retried on the next call. Nothing in
        // this class clears the field, so once set, the same token is used for the life of the
        // instance.
        if (accessToken != null)
            return accessToken;

        accessToken = handler.getAccessToken();

        return accessToken;
    }

    /**
     * Private helper method to convert IDCS' bulky user object to one that is simpler in structure
     * @param data - User object as obtained from IDCS
     * @return Simplified user object
     */
    private JsonObject convertIDCSUserData(JsonObject data) {
        if (data == null)
            return null;

        // An empty string stands for "no phone number". updateUser checks for it to choose between
        // add and replace.
        String phoneNumber = "";
        if (data.containsKey("phoneNumbers")) {
            // Only the first phone number and the first email are kept.
            phoneNumber = data.getJsonArray("phoneNumbers").getJsonObject(0).getString("value");
        }

        // PROVIDER is "SOCIAL" whenever the social account extension key is present, whatever its
        // content, and "EPW" otherwise.
        String provider = "EPW";
        if (data.containsKey("urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User")) {
            provider = "SOCIAL";
        }
        // ocid, name, emails, active and meta are required. A missing one makes a getter throw.
        // Booleans become the strings "true"/"false", and DISABLE is the inverse of active, so
        // active true gives DISABLE "false".
        JsonObject returnData = Json.createObjectBuilder()
                                    .add("UUID", data.getString("ocid"))
                                    .add("FIRST_NAME", data.getJsonObject("name").getString("givenName"))
                                    .add("LAST_NAME", data.getJsonObject("name").getString("familyName"))
                                    .add("EMAIL", data.getJsonArray("emails").getJsonObject(0).getString("value"))
                                    .add("VERIFIED", data.getJsonArray("emails").getJsonObject(0).getBoolean("verified") ? "true" : "false")
                                    .add("PHONENUMBER", phoneNumber)
                                    .add("DISABLE", data.getBoolean("active") ? "false" : "true")
                                    .add("CREATED", data.getJsonObject("meta").getString("created"))
                                    .add("PROVIDER", provider)
                                    .build();

        return returnData;
    }

    /**
     * Private helper method to convert a list of IDCS' bulky user objects to one that is simpler in structure
     * @param data - All Users object as obtained from IDCS
     * @return Simplified users object
     */
    private JsonArray convertAllUsersData(JsonArray data) {
        // One output per input in the same order. An empty array gives an empty array.
        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (int i = 0; i < data.size(); ++i) {
            builder.add(convertIDCSUserData(data.getJsonObject(i)));
        }

        return builder.build();
    }

    /**
     * Helper method to create a user in IDCS using the given inputs
     * @param data - user data object presented in a simplified format, with basic user details
     * @return User object that was created
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject createUser(JsonObject data) throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        // userName is set to the email, so the email doubles as the login name. Input keys are
        // lower-case (email, first_name, last_name, password, optional phonenumber), unlike the
        // upper-case keys of the returned object.
        String reqURL = handler.getDomainURL() + "/admin/v1/Users";
        String[] schemas = {"urn:ietf:params:scim:schemas:core:2.0:User"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject emails = Json.createObjectBuilder()
                                .add("value", data.getString("email"))
                                .add("type", "work")
                                .add("primary", true)
                                .build();

        JsonObject name = Json.createObjectBuilder()
                                .add("familyName", data.getString("last_name"))
                                .add("givenName", data.getString("first_name"))
                                .build();

        JsonObjectBuilder jsonBuilder = Json.createObjectBuilder()
                                            .add("userName", data.getString("email"))
                                            .add("name", name)
                                            .add("emails", Json.createArrayBuilder(Arrays.asList(emails)).build())
                                            .add("password", data.getString("password"))
                                            .add("schemas", jsonArray);

        // Add phone number details if provided
        if (data.containsKey("phonenumber")) {
            JsonObject phoneNumber = Json.createObjectBuilder()
                                            .add("value", data.getString("phonenumber"))
                                            .add("type", "home")
                                            .build();
            jsonBuilder.add("phoneNumbers", Json.createArrayBuilder(Arrays.asList(phoneNumber)).build());
        }

        // Map.of throws on a null value. auth was checked for null above.
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        // A new client is built on every call, and none is shared between methods.
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .POST(HttpRequest.BodyPublishers.ofString(jsonBuilder.build().toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);

        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        // The body is parsed before the status check because error responses carry the "detail"
        // text. readObject throws if the body isn't a JSON object, for example when it is empty.
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        // 201 is the only success. Every other status, including other 2xx codes, ends in the
        // exception below.
        if (statusCode == 201) {
            return convertIDCSUserData(responseJson);
        }

        String message = "Internal server error!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        // The message is prefixed with the method name, and the server's status code is passed on
        // unchanged.
        throw new IDCSException("createUser::" + message, statusCode);
    }

    /**
     * Helper method to fetch user details from IDCS using the given user id
     * @param id - User's OCID
     * @return Fetched user object
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject getUser(String id) throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + id;
        HttpClient httpClient = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                        .header("Authorization", "Bearer " + auth)
                                        .GET()
                                        .build();

        JsonObject responseJson = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        // 200 is the only success. The body is the full user resource, which is then simplified.
        if (statusCode == 200) {
            return convertIDCSUserData(responseJson);
        }

        String message = "Internal server error!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("getUser::" + message, statusCode);
    }

    /**
     * Helper method to delete given user from IDCS
     * @param id - OCID of user to be deleted
     * @return JSon object with success and status information
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject deleteUser(String id) throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + id;
        HttpClient httpClient = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                        .header("Authorization", "Bearer " + auth)
                                        .DELETE()
                                        .build();

        JsonObject responseJson = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();

        // No notification on success, so bypass body generation
        if (statusCode == 204)
            return Json.createObjectBuilder()
                    .add("status", 204)
                    .add("success", 1)
                    .build();

        // Generate body to identify problem here
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        String message = "Internal server error!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("deleteUser::" + message, statusCode);
    }

    /**
     * Helper method to send password reset email to the given user
     * @param username - user whose password is to be reset
     * @return JSon object with success and status information
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject sendPasswordResetEmail(String username) throws IDCSException, IOException, InterruptedException {
        // Get the authorization token from cache
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String[] parts = username.split("@");
        String reqURL = handler.getDomainURL() + "/admin/v1/MePasswordResetRequestor";
        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:MePasswordResetRequestor"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject jsonBody = Json.createObjectBuilder()
                                    .add("userName", username)
                                    .add("notificationType", "email")
                                    .add("notificationEmailAddress", "****@" + parts[1])
                                    .add("schemas", jsonArray)
                                    .build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);

        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        // Success, so bypass body generation
        if (statusCode == 201) {
            responseBody.close();
            return Json.createObjectBuilder()
                    .add("status", 201)
                    .add("success", 1)
                    .build();
        }

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        String message = "Internal server error!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("sendPasswordResetEmail::" + message, statusCode);
    }

    /**
     * Helper method to update user details in IDCS using the given user id
     * @param id - User's OCID
     * @param newData - Changed details of the user
     * @return Updated user object
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject updateUser(String id, JsonObject newData) throws IDCSException, IOException, InterruptedException {
        // Reads the current user to choose the phone operation. getUser already throws on any
        // non-200 status.
        JsonObject oldData = getUser(id);

        if (oldData == null)
            throw new IDCSException("Error retrieving user data!", 500);

        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        // newData uses the upper-case keys of convertIDCSUserData, so a converted user can be
        // edited and passed back. Keys that are absent produce no operation. With none present, an
        // empty Operations list is still sent.
        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();
        // Add the first name to the json builder array
        if (newData.containsKey("FIRST_NAME")) {
            JsonObject givenNameOperation = Json.createObjectBuilder()
                                        .add("op", "replace")
                                        .add("path", "name.givenName")
                                        .add("value", newData.getString("FIRST_NAME"))
                                        .build();
            operationBuilder.add(givenNameOperation);
        }

        // Add the last name to the json builder array
        if (newData.containsKey("LAST_NAME")) {
            JsonObject familyNameOperation = Json.createObjectBuilder()
                                        .add("op", "replace")
                                        .add("path", "name.familyName")
                                        .add("value", newData.getString("LAST_NAME"))
                                        .build();
            operationBuilder.add(familyNameOperation);
        }

        // Add the phone number if provided
        if (newData.containsKey("PHONENUMBER")) {
            // Picks "add" when the stored number is empty, which is how convertIDCSUserData
            // reports a user without phoneNumbers, and "replace" otherwise. The new value is a
            // one-entry "home" array, so only one number remains.
            String phoneOperation = "replace";
            if (oldData.getString("PHONENUMBER").isEmpty())
                phoneOperation = "add";

            JsonObject phoneOperationJson = Json.createObjectBuilder()
                                            .add("op", phoneOperation)
                                            .add("path", "phoneNumbers")
                                            .add("value", Json.createArrayBuilder()
                                                                .add(Json.createObjectBuilder().add("value", newData.getString("PHONENUMBER")).add("type", "home").build())
                                                                .build())
                                            .build();
            operationBuilder.add(phoneOperationJson);
        }

        JsonArray operation = operationBuilder.build();
        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation).build();

        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + id;
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return convertIDCSUserData(responseJson);
        }

        String message = "Unable to update user details!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("updateUser::" + message, statusCode);
    }

    /**
     * Helper method to change user status from active to disable (and vice-versa) based on given parameter
     * @param newStatus - New status of the (active/disable) user
     * @param id - OCID of the user
     * @return JSon object with success and status information on successful status change
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject changeAccountStatus(boolean newStatus, String id)
            throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);
        // true activates the account and false disables it. This is the reverse sense of the
        // DISABLE field in converted users.
        String reqURL = handler.getDomainURL() + "/admin/v1/UserStatusChanger/" + id;
        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:UserStatusChanger"};
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject jsonBody = Json.createObjectBuilder()
                                    .add("active", newStatus)
                                    .add("schemas", jsonArray)
                                    .build();

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);

        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        // On 200 the body is not read. Other statuses parse it for "detail".
        if (statusCode == 200) {
            responseBody.close();
            return Json.createObjectBuilder()
                        .add("status", 200)
                        .add("success", 1)
                        .build();
        }

        String message = "Internal server error!";
        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");
        throw new IDCSException("changeAccountStatus::" + message, statusCode);
    }

    /**
     * Helper method to fetch all users based on given filters
     * @param startIndex - Starting point for the result set
     * @param count - Number of results to be fetched
     * @param value - Filter for the result set (By default *, i.e. all)
     * @return Fetched user objects in array along with count information for pagination
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject searchUsers(int startIndex, int count, String value)
            throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String reqURL = handler.getDomainURL() + "/admin/v1/Users/.search";
        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:SearchRequest"};
        // Limits the returned attributes to those convertIDCSUserData reads, plus the social
        // extension used for PROVIDER. A field added to the conversion must also be listed here,
        // or searched users will lack it and the conversion will throw.
        String[] attributes = {"urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User",
                                "ocid", "emails", "phoneNumbers", "name", "active", "meta"};
        JsonObjectBuilder jsonBodyBuilder = Json.createObjectBuilder()
                                                    .add("schemas", Json.createArrayBuilder(Arrays.asList(schemas)).build())
                                                    .add("attributes", Json.createArrayBuilder(Arrays.asList(attributes)).build());
        // Add the start index and the count for results to be fetched
        if (count != -1 && startIndex != -1) {
            jsonBodyBuilder
                            .add("startIndex", startIndex)
                            .add("count", count);
        }

        // Add the userName or ocid if value is given else a * selects all
        if (!value.equals("*")) {
            // Escape backslashes and quotes so the value stays inside the filter string literal
            String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
            // Four OR'ed "starts with" matches on the escaped value. For value "jo": userName sw
            // "jo" or ocid sw "jo" or displayName sw "jo" or phoneNumbers sw "jo".
            jsonBodyBuilder.add("filter", "userName sw \"" + escaped + "\" or ocid sw \"" + escaped + "\" or displayName sw \"" + escaped + "\" or phoneNumbers sw \"" + escaped + "\"");
        }

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                                                        .uri(URI.create(reqURL))
                                                        .POST(HttpRequest.BodyPublishers.ofString(jsonBodyBuilder.build().toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);

        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        // Resources, totalResults, startIndex and itemsPerPage must all be present in a 200 reply,
        // or a getter throws.
        if (statusCode == 200) {
            return Json.createObjectBuilder()
                    .add("users", convertAllUsersData(responseJson.getJsonArray("Resources")))
                    .add("totalResults", responseJson.getInt("totalResults"))
                    .add("startIndex", responseJson.getInt("startIndex"))
                    .add("itemsPerPage", responseJson.getInt("itemsPerPage"))
                    .build();
        }

        String message = "Unable to fetch users!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("searchUsers::" + message, statusCode);
    }

    /**
     * Private utility method to list the identity providers configured in IDCS
     * @return JsonObject with the Identity providers present under "Resources"
     */
    private JsonObject listIdentityProviders() throws IOException, InterruptedException {
        // I/O failures and an interrupt are thrown. A missing token, a non-200 status or any other
        // exception gives null, which getIdentityProvider turns into a 500.
        String auth = getAuthorization();
        if (auth == null)
            return null;

        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders";
        HttpClient httpClient = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                        .header("Authorization", "Bearer " + auth)
                                        .GET()
                                        .build();
        try {
            JsonObject responseJson = null;
            HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            // The body is parsed only on 200. Otherwise responseJson stays null.
            if (statusCode == 200) {
                JsonReader reader = Json.createReader(responseBody);
                responseJson = reader.readObject();
                reader.close();
            }
            responseBody.close();

            return responseJson;
        } catch (IOException | InterruptedException e) {
            throw e;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Private utility routine to list the DefaultIdpRule present in IDCS system
     * @return JsonObject with the return array with Idps that have policy active
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    private JsonObject listRules() throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        // The rule's "return" array holds entries of name/value, where each value is a string
        // containing a JSON array of provider ids.
        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        HttpClient httpClient = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                        .header("Authorization", "Bearer " + auth)
                                        .GET()
                                        .build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return responseJson;
        }

        String message = "Unable to fetch rules!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("listRules::" + message, statusCode);
    }

    /**
     * Routine to help search in the idp rules
     * @param type - type of the Idp for which policies are to be searched
     * @param name - name of the Idp that is searched in the policy rules
     * @return True if the Idp rule is found in policy, else false if not found
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    private boolean searchInIdpRule(String type, String name) throws IDCSException, IOException, InterruptedException {
        JsonObject rules = listRules();
        JsonArray value = rules.getJsonArray("return");
        int j = 0;
        // Search for the policy in the list of policies
        for (int i = 0; i < value.size(); ++i) {
            JsonObject socialIdp = value.getJsonObject(i);
            if (socialIdp.getString("name").equals(type)) {
                j = i;
                break;
            }
        }

        // Since the value is stored as a json array string, convert it to json array
        String socialIdpValueString = value.getJsonObject(j).getString("value");
        // Entries of the parsed array must be strings. getString throws otherwise.
        JsonReader jsonReader = Json.createReader(new StringReader(socialIdpValueString));
        JsonArray socialIdpValue = jsonReader.readArray();

        // Search for the present provider within the rule
        boolean found = false;
        for (int i = 0; i < socialIdpValue.size(); ++i) {
            String v = socialIdpValue.getString(i);
            if (v.equals(name)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Method to fetch the identity provider from IDCS using IDCS APIs
     * @param sMethod - The authorization method for the IDP as cached in IDCS scope
     * @param type - Name of the Idp rule (e.g. SocialIDPs, SamlIDPs, X509IDPs or LocalIDPs)
     * @return Final json object with Identity provider details
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject getIdentityProvider(String sMethod, String type)
            throws IDCSException, IOException, InterruptedException {
        JsonObject identityProvider = null;
        JsonObjectBuilder respBuilder = Json.createObjectBuilder();

        // if epw, shortcut required checks
        if (!sMethod.equals("EPW")) {
            // Get all the configured identity providers
            JsonObject allIp = listIdentityProviders();
            if (allIp == null)
                throw new IDCSException("Could not fetch identity providers!", 500);

            JsonArray arr = allIp.getJsonArray("Resources");

            int idx;
            // The first provider whose partnerName equals sMethod wins. Every listed provider must
            // have a partnerName, or getString throws.
            for (idx  = 0; idx < arr.size(); ++idx) {
                JsonObject obj = arr.getJsonObject(idx);
                String partnerName = obj.getString("partnerName");
                if (partnerName.equals(sMethod))
                    break;
            }

            // checking if there is such an identity provider
            if (idx == arr.size())
                throw new IDCSException("No such identity provider found!", 404);

            identityProvider = arr.getJsonObject(idx);
            // Reads the social extension, so a matched provider without it makes this throw.
            respBuilder.add("ID", identityProvider.getString("id"))
                        .add("CLIENTID", identityProvider.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerKey"))
                        .add("CLIENTSECRET", identityProvider.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerSecret"));
        } else {
            identityProvider = Json.createObjectBuilder().add("id", "UserNamePassword").build();
            respBuilder.add("ID", "UserNamePassword").add("CLIENTID", "").add("CLIENTSECRET", "");
        }

        // search the Idp in the default rules
        boolean found = searchInIdpRule(type, identityProvider.getString("id"));
        return respBuilder.add("ACTIVE", found ? 1 : 0).build();
    }

    /**
     * Internal utility method to update the details of an identity provider within IDCS
     * @param id - ID of the concerned identity provider
     * @param newData - New data to be inserted into the identity provider
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    private void updateIdentityProviderDetails(String id, JsonObject newData) throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        // (op, path, value)
        JsonObject nameOperation = Json.createObjectBuilder()
                                        .add("op", "add")
                                        .add("path", "partnerName")
                                        .add("value", newData.getString("NAME"))
                                        .build();
        JsonObject clientIDOperation = Json.createObjectBuilder()
                                        .add("op", "replace")
                                        .add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerKey")
                                        .add("value", newData.getString("CLIENTID"))
                                        .build();
        JsonObject clientSecretOperation = Json.createObjectBuilder()
                                        .add("op", "replace")
                                        .add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerSecret")
                                        .add("value", newData.getString("CLIENTSECRET"))
                                        .build();

        JsonArray operation = Json.createArrayBuilder().add(nameOperation).add(clientIDOperation).add(clientSecretOperation).build();

        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation).build();
        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders/" + id;

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return;
        }

        String message = "Unable to update identity provider!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("updateIDP::" + message, statusCode);
    }

    /**
     * Utility method to add a new identity provider within IDCS
     * @param ci - Client id to be inserted into the identity provider
     * @param cs - Client secret to be inserted into the identity provider
     * @param providerName - type of identity provider
     * @param name - Custom name for the identity provider
     * @return Json object with initial details of identity provider, including the identity provider ID
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    private JsonObject addIdentityProvider(String ci, String cs, String providerName, String name) throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String[] schemas = {"urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider",
                            "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        // New providers allow registration and account linking and start with no relay parameter
        // mappings.
        JsonObject operationJson = Json.createObjectBuilder()
                                        .add("accountLinkingEnabled", true)
                                        .add("consumerKey", ci)
                                        .add("consumerSecret", cs)
                                        .add("registrationEnabled", true)
                                        .add("relayIdpParamMappings", Json.createArrayBuilder().build())
                                        .add("serviceProviderName", providerName)
                                        .build();

        JsonObject jsonBody = Json.createObjectBuilder()
                                    .add("schemas", jsonSchemas)
                                    .add("enabled", true)
                                    .add("partnerName", name)
                                    .add("type", "SOCIAL")
                                    .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider", operationJson)
                                    .build();

        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders";

        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonObject responseJson = null;

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        // ACTIVE is 0 because a new provider is not yet in any rule. updateIdentityProvider adds
        // it through changeIdpPolicy afterwards.
        if (statusCode == 201) {
            return Json.createObjectBuilder().add("ID", responseJson.getString("id"))
                        .add("CLIENTID", responseJson.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerKey"))
                        .add("CLIENTSECRET", responseJson.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider").getString("consumerSecret"))
                        .add("ACTIVE", 0).add("NAME", name)
                        .build();
        }

        String message = "Unable to add Identity provider!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("addIDP::" + message, statusCode);
    }

    /**
     * Helper method to set the default policy for all identity providers (externally configured),
     * leaving only the username/password provider in the local rule
     * @return Json object containing status of success (1) and status of request (200)
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject setDefaultIDPPolicy() throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        // Builds the complete "return" array of the rule: userChoice "false", LocalIDPs holding
        // only "UserNamePassword", and empty Social, SAML and X509 lists. Each value is a string
        // containing a JSON array, as listRules returns it.
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        JsonObject userChoice = Json.createObjectBuilder()
                .add("name", "userChoice")
                .add("value", "false")
                .build();
        jsonArrayBuilder.add(userChoice);

        JsonObject localIDPs = Json.createObjectBuilder()
                .add("name", "LocalIDPs")
                .add("value", "[\"UserNamePassword\"]")
                .build();
        jsonArrayBuilder.add(localIDPs);

        String[] idpsArray = {"SocialIDPs", "SamlIDPs", "X509IDPs"};
        for (String idp : idpsArray) {
            JsonObject objIDPs = Json.createObjectBuilder()
                    .add("name", idp)
                    .add("value", "[]")
                    .build();
            jsonArrayBuilder.add(objIDPs);
        }
        JsonArray updatedJsonArray = jsonArrayBuilder.build();

        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        // Replacing path "return" discards any rule entry not listed above.
        JsonObject operationJson = Json.createObjectBuilder()
                                        .add("op", "replace")
                                        .add("path", "return")
                                        .add("value", updatedJsonArray)
                                        .build();
        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation).build();

        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return Json.createObjectBuilder()
                    .add("status", 200)
                    .add("success", 1)
                    .build();
        }

        String message = "Could not set default IDP policy!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("defaultPolicy::" + message, statusCode);
    }

    /**
     * Internal utility method to set the policy for the given Idp
     * @param id - Id of the Idp whose policy is to be changed
     * @param active - Whether to activate/deactivate it
     * @param idpToChange - Name/type of Idp whose policy is to be set
     * @return Json object detailing success and status of the operation
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    private JsonObject changeIdpPolicy(String id, boolean active, String idpToChange)
            throws IDCSException, IOException, InterruptedException {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        // The rule is read fresh on every call, so the edit is always based on the server's
        // current list and not on a cached copy.
        JsonObject res = listRules();
        JsonArray value = res.getJsonArray("return");

        // idpToChange must name an entry of the rule. If it doesn't, idx stays -1 and
        // getJsonObject(-1) below throws IndexOutOfBoundsException.
        int idx = -1;
        for (int i = 0; i < value.size(); ++i) {
            JsonObject socialIdp = value.getJsonObject(i);
            if (socialIdp.getString("name").equals(idpToChange)) {
                idx = i;
                break;
            }
        }

        JsonObject socialIdp = value.getJsonObject(idx);
        String socialIdpValueString = socialIdp.getString("value");

        // parse the rule value into a json array
        JsonReader jsonReader = Json.createReader(new StringReader(socialIdpValueString));
        JsonArray socialIdpValue = jsonReader.readArray();
        JsonArrayBuilder newValueBuilder = Json.createArrayBuilder();

        // delete provider if its already there
        boolean found = false;
        // Rebuilds the provider list without id, so every copy of id is dropped. found records
        // whether id was present at all.
        for (int i = 0; i < socialIdpValue.size(); ++i) {
            String v = socialIdpValue.getString(i);
            if (v.equals(id)) {
                found = true;
            } else {
                newValueBuilder.add(Json.createValue(socialIdpValue.getString(i)));
            }
        }

        // If provider not present, add it
        if (!found) {
            if (!active)
                return Json.createObjectBuilder().add("success", 1).add("status", 200).build();
            newValueBuilder.add(Json.createValue(id));
        }

        if (found && active)
            return Json.createObjectBuilder().add("success", 1).add("status", 200).build();

        JsonArray newValue = newValueBuilder.build();

        // replace the values
        JsonObject updatedJsonObject = Json.createObjectBuilder(socialIdp)
                                            .remove("value")
                                            .add("value", Json.createValue(newValue.toString()))
                                            .build();
        // The PATCH below replaces the whole "return" array, so every entry is resent: the changed
        // one at idx and all others copied as read. Edits made to the rule between the listRules
        // call and this request are overwritten.
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        for (int i = 0; i < value.size(); ++i)
        {
            if (i == idx) {
                jsonArrayBuilder.add(updatedJsonObject);
            } else {
                jsonArrayBuilder.add(value.getJsonObject(i));
            }
        }
        JsonArray updatedJsonArray = jsonArrayBuilder.build();

        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject operationJson = Json.createObjectBuilder()
                                        .add("op", "replace")
                                        .add("path", "return")
                                        .add("value", updatedJsonArray)
                                        .build();
        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation).build();

        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));

        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject responseJson = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
        int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        responseJson = reader.readObject();
        reader.close();

        if (statusCode == 200) {
            return Json.createObjectBuilder().add("status", 200).add("success", 1).build();
        }

        String message = "Could not change IDP policy!";
        if (responseJson != null && responseJson.containsKey("detail"))
            message = responseJson.getString("detail");

        throw new IDCSException("changePolicy::" + message, statusCode);
    }

    /**
     * To update the identity provider details, including Client ID, Client Secret, Active status and name
     * in accordance with the given parameters
     * @param sMethod - The authorization method for the IDP as cached in IDCS scope
     * @param type - Name of the Idp rule (e.g. SocialIDPs, SamlIDPs, X509IDPs or LocalIDPs)
     * @param newData - The new data to be replaced into the Idp
     * @return JSon object detailing success of operation as well as the status code
     * @throws IDCSException for misconfigurations in IDCS
     * @throws IOException for input/output issues/errors
     * @throws InterruptedException for http thread errors
     */
    public JsonObject updateIdentityProvider(String sMethod, String type, JsonObject newData)
            throws IDCSException, IOException, InterruptedException {
        JsonObject data = null;

        // If epw, no details to change, change global IDP policy
        if (sMethod.equals("EPW"))
            return changeIdpPolicy("UserNamePassword", newData.getInt("ACTIVE") == 1, type);

        // An IDCSException from either the lookup (404 when no partnerName matches, 500 when
        // providers can't be listed) or the details PATCH leads to creating a new provider.
        // IOException and InterruptedException are not caught and reach the caller.
        try {
            data = getIdentityProvider(sMethod, type);
            // ACTIVE is carried over from the current rule state, and NAME is sMethod, so the
            // partnerName stays the same. newData must hold CLIENTID, CLIENTSECRET and an int
            // ACTIVE.
            JsonObject finalData = Json.createObjectBuilder()
                                    .add("ID", data.getString("ID"))
                                    .add("CLIENTID", newData.getString("CLIENTID"))
                                    .add("CLIENTSECRET", newData.getString("CLIENTSECRET"))
                                    .add("ACTIVE", data.getInt("ACTIVE"))
                                    .add("NAME", sMethod)
                                    .build();

            // If Idp exists, update the details to IDCS
            updateIdentityProviderDetails(data.getString("ID"), finalData);
        } catch (IDCSException e) {
            // The identity provider could not be found or updated, so let us add it
            String provider = "";

            // Maps sMethod to the serviceProviderName for the new provider. Any other value falls
            // back to "EPW".
            switch (sMethod) {
                case "google-idcs":
                    provider = "Google";
                    break;

                case "facebook-idcs":
                    provider = "Facebook";
                    break;

                case "github-idcs":
                    provider = "GitHub";
                    break;

                default:
                    provider = "EPW";
                    break;
            }
            // Add the identity provider into IDCS and have the copy of the new provider ready
            data = addIdentityProvider(newData.getString("CLIENTID"), newData.getString("CLIENTSECRET"), provider, sMethod);
        }
        // Runs on both paths, using the id of either the existing or the newly added provider.
        // ACTIVE equal to 1 activates; any other int deactivates.
        return changeIdpPolicy(data.getString("ID"), newData.getInt("ACTIVE") == 1, type);
    }

    /**
     * Method to fetch the password policy of the given id
     * @param id - Id of the password policy to be fetched
     * @return Json object with policy details
     * @throws Exception for misconfigurations and input/output errors
     */
    public JsonObject getPasswordPolicy(String id)
            throws Exception {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String reqURL = handler.getDomainURL() + "/admin/v1/PasswordPolicies/" + id;
        HttpClient httpClient = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                        .header("Authorization", "Bearer " + auth)
                                        .GET()
                                        .build();
        try {
            JsonObject responseJson = null;

            HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            responseJson = reader.readObject();
            reader.close();
            // Failure throws a plain Exception carrying only the message. Unlike the IDCSException
            // paths, no status code travels with it.
            if (statusCode != 200) {
                String message = "Unable to list get the password policy!";
                if (responseJson != null && responseJson.containsKey("detail"))
                    message = responseJson.getString("detail");
                throw new Exception(message);
            }
            return formatPwdPolicy(responseJson);

        } catch(Exception e) {
            // Rethrows unchanged, so callers see the same exception the send, parse or status
            // check raised.
            throw e;
        }
    }

    /**
     * Method to update the given password policy id in IDCS based on the given password policy data format
     * @param policyData - The new policy data to replace
     * @param id - Id of the password policy to be updated
     * @return JSon object with the updated password policy
     * @throws Exception for misconfigurations and input/output errors
     */
    public JsonObject updatePasswordPolicy(JsonObject policyData, String id)
            throws Exception {
        // Get the authorization token
        String auth = getAuthorization();
        if (auth == null)
            throw new IDCSException(NO_AUTH_TOKEN, 503);

        String[] schemas = {"urn:ietf:params:scim:api:messages:2.0:PatchOp"};
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();

        if (policyData.containsKey("min_pwd_len")) {
            JsonObject operationJson = Json.createObjectBuilder()
                                            .add("op", "replace")
                                            .add("path", "minLength")
                                            .add("value", policyData.getInt("min_pwd_len"))
                                            .build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("max_pwd_len")) {
            JsonObject operationJson = Json.createObjectBuilder()
                                            .add("op", "replace")
                                            .add("path", "maxLength")
                                            .add("value", policyData.getInt("max_pwd_len"))
                                            .build();
            operationBuilder.add(operationJson);
        }
        // "yes" gives 1 and any other string gives 0. getString throws if the value isn't a
        // string.
        if (policyData.containsKey("upper_case")) {
            int value = 0;
            if (policyData.getString("upper_case").equals("yes")) {
                value = 1;
            }
            JsonObject operationJson = Json.createObjectBuilder()
                                            .add("op", "replace")
                                            .add("path", "minUpperCase")
                                            .add("value", value)
                                            .build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("lower_case")) {
            int value = 0;
            if (policyData.getString("lower_case").equals("yes")) {
                value = 1;
            }
            JsonObject operationJson = Json.createObjectBuilder()
                                            .add("op", "replace")
                                            .add("path", "minLowerCase")
                                            .add("value", value)
                                            .build();
            operationBuilder.add(operationJson);
        }
        // Numerals and special characters are switched with add/remove of the attribute rather
        // than a replace to 0. The min/max lengths and letter cases use replace.
        if (policyData.containsKey("num_char")) {
            JsonObject operationJson;
            if (policyData.getString("num_char").equals("yes")) {
                operationJson = Json.createObjectBuilder()
                                            .add("op", "add")
                                            .add("path", "minNumerals")
                                            .add("value", 1)
                                            .build();
            } else {
                operationJson = Json.createObjectBuilder()
                                            .add("op", "remove")
                                            .add("path", "minNumerals")
                                            .build();
            }
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("special_num")) {
            JsonObject operationJson;
            if (policyData.getString("special_num").equals("yes")) {
                operationJson = Json.createObjectBuilder()
                        .add("op", "add")
                        .add("path", "minSpecialChars")
                        .add("value", 1)
                        .build();
            } else {
                operationJson = Json.createObjectBuilder()
                                                    .add("op", "remove")
                                                    .add("path", "minSpecialChars")
                                                    .build();
            }
            operationBuilder.add(operationJson);
        }
        // Always appended, so the Operations list is never empty even when policyData has none of
        // the known keys.
        operationBuilder.add(Json.createObjectBuilder()
                                .add("op", "replace")
                                .add("path", "forcePasswordReset")
                                .add("value", false)
                                .build());
        JsonArray operation = operationBuilder.build();
        JsonObject jsonBody = Json.createObjectBuilder().add("schemas", jsonSchemas).add("Operations", operation).build();

        String reqURL = handler.getDomainURL() + "/admin/v1/PasswordPolicies/" + id;
        Map<String, String> headers = Map.of("Content-Type", "application/scim+json", "Authorization", "Bearer " + auth);
        HttpClient httpClient = HttpClient.newBuilder().build();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(reqURL))
                                                        .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject responseJson = null;
            HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            responseJson = reader.readObject();
            reader.close();

            // Same as getPasswordPolicy: non-200 becomes a plain Exception without the status
            // code.
            if (statusCode != 200) {
                String message = "Unable to update password policy!";
                if (responseJson != null && responseJson.containsKey("detail"))
                    message = responseJson.getString("detail");
                throw new Exception(message);
            }

            // The PATCH response body is the updated policy, shaped by formatPwdPolicy like a
            // fetch.
            return formatPwdPolicy(responseJson);
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * Method to format the password policy data and return a json object
     * @param data - Data to be transformed
     * @return Json object with the transformed data
     */
    private JsonObject formatPwdPolicy(JsonObject data) {
        // Inverse of the keys updatePasswordPolicy reads. A count of 1 or more becomes "yes", so
        // minUpperCase 2 reads as "yes" and, if sent back, is written as 1.
        JsonObjectBuilder response = Json.createObjectBuilder();

        // Add the password length parameters
        if (data.containsKey("minLength"))
            response.add("min_pwd_len", data.getInt("minLength"));
        else
            response.add("min_pwd_len", "");

        if (data.containsKey("maxLength"))
            response.add("max_pwd_len", data.getInt("maxLength"));
        else
            response.add("max_pwd_len", "");

        // add other parameters
        if (data.containsKey("minUpperCase") && data.getInt("minUpperCase") >= 1)
            response.add("upper_case", "yes");
        else
            response.add("upper_case", "no");

        if (data.containsKey("minLowerCase") && data.getInt("minLowerCase") >= 1)
            response.add("lower_case", "yes");
        else
            response.add("lower_case", "no");

        if (data.containsKey("minNumerals") && data.getInt("minNumerals") >= 1)
            response.add("num_char","yes");
        else
            response.add("num_char", "no");

        if (data.containsKey("minSpecialChars") && data.getInt("minSpecialChars") >= 1)
            response.add("special_num", "yes");
        else
            response.add("special_num", "no");

        return response.build();
    }
}
