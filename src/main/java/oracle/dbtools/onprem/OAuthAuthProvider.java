package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Signs a user in through a provider that sends the user back with an OAuth authorization code:
 * an OpenID Connect issuer (oidc_&lt;name&gt;), google, facebook or github.
 */
class OAuthAuthProvider extends BAASAuthProvider {
    OAuthAuthProvider(OAuthCredentials credentials, BAASAuthProvider.AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * The code is exchanged at the provider's token endpoint; the user's email and names are read
     * from the ID token of an OpenID Connect issuer, whose nonce must be the session's, or from
     * the profile endpoint of google, facebook or github.
     */
    static class AuthorizationCode implements BAASAuthProvider.AuthProtocol {
        /** The token endpoint and the profile endpoint of each fixed provider. */
        private static final Map<String, String[]> ENDPOINTS = Map.of(
                "google", new String[] {"https://oauth2.googleapis.com/token", "https://openidconnect.googleapis.com/v1/userinfo"},
                "facebook", new String[] {"https://graph.facebook.com/v23.0/oauth/access_token", "https://graph.facebook.com/v23.0/me?fields=email,first_name,last_name"},
                "github", new String[] {"https://github.com/login/oauth/access_token", "https://api.github.com/user"});
        /** The user's addresses at github, for a profile that shows none. */
        private static final String GITHUB_EMAILS = "https://api.github.com/user/emails";

        private final String code;
        private final JsonObject session;
        private final BAASAuthProvider.Protocol protocol;
        private final Log log;

        AuthorizationCode(String code, JsonObject session, Log log) {
            this.code = code;
            this.session = session;
            this.log = log;
            protocol = BAASAuthProvider.Protocol.AUTHORIZATION_CODE;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secret) throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials) secret;
            String name = credentials.getIdpName();
            boolean oidc = name.startsWith("oidc_");
            // The issuer's token endpoint is its URL and "/token", as its authorization endpoint is
            // its URL and "/authorize".
            String[] endpoints = oidc ? new String[] {((OIDCCredentials) credentials).getIssuerURL() + "/token"} : ENDPOINTS.get(name);
            String form = "grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(session.getString("redirecturi"))
                    + "&client_id=" + encode(credentials.getClientId()) + "&client_secret=" + encode(credentials.getClientSecret());
            JsonObject profile;
            String email;
            try {
                // facebook documents its token endpoint for GET, the others for a posted form
                JsonObject tokens = call(name.equals("facebook") ? HttpRequest.newBuilder(URI.create(endpoints[0] + "?" + form))
                        : HttpRequest.newBuilder(URI.create(endpoints[0])).header("Content-Type", "application/x-www-form-urlencoded")
                                .POST(HttpRequest.BodyPublishers.ofString(form))).asJsonObject();
                if (oidc) {
                    String claims = tokens.getString("id_token").split("\\.")[1];
                    profile = Json.createReader(new StringReader(new String(Base64.getUrlDecoder().decode(claims), StandardCharsets.UTF_8))).readObject();
                    if (!session.getString("nonce").equals(profile.getString("nonce", null))) {
                        throw new AuthProtocolException(400, "ID token of %s is not for this sign-in".formatted(name), protocol);
                    }
                } else {
                    profile = call(bearer(endpoints[1], tokens)).asJsonObject();
                }
                email = profile.getString("email", null);
                if (email == null && name.equals("github")) {
                    for (JsonValue address : call(bearer(GITHUB_EMAILS, tokens)).asJsonArray()) {
                        email = address.asJsonObject().getBoolean("primary", false) ? address.asJsonObject().getString("email") : email;
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                log.warning(e.getMessage());
                throw new AuthProtocolException(502, "Could not read the user from %s".formatted(name), protocol);
            }
            if (email == null || email.isEmpty()) {
                throw new AuthProtocolException(400, "Email not found in the answer of %s".formatted(name), protocol);
            }
            return Json.createObjectBuilder()
                    .add("first_name", profile.getString("given_name", profile.getString("first_name", "-")))
                    .add("last_name", profile.getString("family_name", profile.getString("last_name", "-")))
                    .add("email", email)
                    .add("password", BAASAuthProvider.generatePassword())
                    .add("iss", name)
                    .build();
        }

        private static HttpRequest.Builder bearer(String uri, JsonObject tokens) {
            return HttpRequest.newBuilder(URI.create(uri)).header("Authorization", "Bearer " + tokens.getString("access_token"));
        }

        /**
         * @return the JSON that the provider answers with status 200
         * @throws IOException if it answers another status
         */
        private static JsonStructure call(HttpRequest.Builder request) throws IOException, InterruptedException {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("%s answered %d: %s".formatted(response.request().uri(), response.statusCode(), response.body()));
            }
            return Json.createReader(new StringReader(response.body())).read();
        }

        private static String encode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
