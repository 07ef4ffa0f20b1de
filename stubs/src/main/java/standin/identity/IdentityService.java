// Stands in for the identity service (an identity domain's REST API) that the identity servlets
// (oracle.dbtools.baas, oracle.dbtools.idcs) call: a plain HTTP server on the loopback interface, its state in memory. It answers the token
// endpoint (client credentials of its apps, and the JWT bearer grant of an authn token), the admin
// API (Users, Users/.search, UserStatusChanger, MePasswordResetRequestor, IdentityProviders,
// Rules/DefaultIDPRule, PasswordPolicies, CustomClaims, Settings, Apps; a user is found by its id
// or its ocid), and the sign-in SDK
// (sdk/authenticate: the form and socialRegister; sdk/secure/idp: a stand-in for the social
// provider's page, which asks for the account's email and names, then posts the authn token to the
// app's redirect URI, or the account's details to its error page when no user has that email).
// It also plays the providers of a sign-in that the server sends to them: an OpenID Connect issuer
// (its URL http://localhost:<port>/oauth2/v1: /authorize asks for the account's email and names
// and, for an active user's email, sends the browser back with a code, which its apps exchange at
// /token for an ID token with the nonce), and a SAML identity provider (/saml/sso takes a posted
// AuthnRequest, asks the same, and, for an active user's email, posts a Response to the request's
// AssertionConsumerServiceURL, its Assertion signed with the key of standin/identity/saml.p12,
// whose certificate /saml/certificate answers).
//
//   java -cp target/server.jar standin.identity.IdentityService conf/identity.properties
//
// The properties: port; admin.token, a bearer token with the admin API's rights (so does an app's
// client credentials token); and apps, each app.<client id>.secret, .redirect, .error.
package standin.identity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class IdentityService {

    private static final String SOCIAL = "urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User";
    private static final String GRANT_JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    /** The inputs of the page that asks for the account in place of a provider's sign-in. */
    private static final String ACCOUNT = "Email <input name=\"email\"> Given name <input name=\"givenName\"> Family name <input name=\"familyName\"> <button>Sign in</button>";

    private final HttpServer server;
    private final String adminToken;
    /** client id: secret, redirect, error, as JSON. */
    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    /** access token: the client id it was given to. */
    private final Map<String, String> tokens = new HashMap<>();
    /** authn token: the id of the user who signed in. */
    private final Map<String, String> authnTokens = new HashMap<>();
    /** request state of a sign-in: the client id. */
    private final Map<String, String> requestStates = new HashMap<>();
    /** authorization code of the OpenID Connect issuer: its client_id, redirect_uri and the ID token's claims. */
    private final Map<String, JsonObject> codes = new HashMap<>();
    /** The SAML identity provider's signing key, and its certificate (PEM). */
    private final KeyStore.PrivateKeyEntry samlKey;
    private final String samlCertificate;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> identityProviders = new LinkedHashMap<>();
    private final Map<String, JsonObject> passwordPolicies = new HashMap<>();
    private final List<JsonObject> customClaims = new ArrayList<>();
    private JsonObject settings = Json.createObjectBuilder().add("id", "Settings").add("signingCertPublicAccess", false).build();
    private JsonArray defaultIdpRule = Json.createArrayBuilder()
            .add(Json.createObjectBuilder().add("name", "userChoice").add("value", "false"))
            .add(Json.createObjectBuilder().add("name", "LocalIDPs").add("value", "[\"UserNamePassword\"]"))
            .add(Json.createObjectBuilder().add("name", "SocialIDPs").add("value", "[]"))
            .add(Json.createObjectBuilder().add("name", "SamlIDPs").add("value", "[]"))
            .add(Json.createObjectBuilder().add("name", "X509IDPs").add("value", "[]")).build();

    private IdentityService(Properties properties) throws IOException {
        adminToken = properties.getProperty("admin.token");
        for (String key : properties.stringPropertyNames()) {
            Matcher app = Pattern.compile("app\\.(.+)\\.secret").matcher(key);
            if (app.matches()) {
                String id = app.group(1);
                apps.put(id, Json.createObjectBuilder().add("clientSecret", properties.getProperty(key))
                        .add("redirect", properties.getProperty("app." + id + ".redirect", ""))
                        .add("error", properties.getProperty("app." + id + ".error", "")).build());
            }
        }
        passwordPolicies.put("PasswordPolicy", Json.createObjectBuilder().add("id", "PasswordPolicy").add("minLength", 8)
                .add("maxLength", 40).add("minUpperCase", 1).add("minLowerCase", 1).add("minNumerals", 1).build());
        try (InputStream in = IdentityService.class.getResourceAsStream("saml.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            samlKey = (KeyStore.PrivateKeyEntry) keys.getEntry("saml", new KeyStore.PasswordProtection("standin".toCharArray()));
            samlCertificate = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8))
                    .encodeToString(samlKey.getCertificate().getEncoded()) + "\n-----END CERTIFICATE-----\n";
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(properties.getProperty("port", "0"))), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            properties.load(in);
        }
        IdentityService service = start(properties);
        System.out.println("Identity service stand-in on http://localhost:" + service.port());
    }

    /** Starts the service with the properties (port 0: a free port). */
    public static IdentityService start(Properties properties) throws IOException {
        return new IdentityService(properties);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        try {
            synchronized (this) {
                answer = answer(exchange, method, path, body);
            }
        } catch (RuntimeException e) {
            answer = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        if (answer.location != null) {
            exchange.getResponseHeaders().set("Location", answer.location);
        }
        exchange.sendResponseHeaders(answer.status, answer.status == 204 ? -1 : bytes.length);
        if (answer.status != 204) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Answer answer(HttpExchange exchange, String method, String path, String body) {
        if (path.equals("/oauth2/v1/token") && method.equals("POST")) {
            return token(exchange.getRequestHeaders().getFirst("Authorization"), form(body));
        }
        if (path.equals("/sso/v1/sdk/secure/idp") && method.equals("POST")) {
            return socialSignIn(form(body));
        }
        if (path.equals("/oauth2/v1/authorize")) {
            return authorize(form(method.equals("POST") ? body : Objects.toString(exchange.getRequestURI().getRawQuery(), "")));
        }
        if (path.equals("/saml/sso") && method.equals("POST")) {
            return samlSignIn(form(body));
        }
        if (path.equals("/saml/certificate")) {
            return new Answer(200, samlCertificate, "text/plain");
        }
        String token = bearer(exchange.getRequestHeaders().getFirst("Authorization"));
        if (token == null) {
            return error(401, "Not authorized");
        }
        if (path.equals("/sso/v1/sdk/authenticate")) {
            return method.equals("GET") ? authenticateForm(tokens.get(token)) : socialRegister(json(body));
        }
        String[] parts = path.split("/");
        String resource = parts.length > 3 && path.startsWith("/admin/v1/") ? parts[3] : "";
        String id = parts.length > 4 ? ocid(parts[4]) : null;
        switch (method + " " + resource + (id == null ? "" : " {id}")) {
        case "POST Users":
            return createUser(json(body));
        case "GET Users {id}":
            return users.containsKey(id) ? ok(200, users.get(id)) : error(404, "No such user: " + id);
        case "PATCH Users {id}":
            return patch(users, id, json(body));
        case "DELETE Users {id}":
            return users.remove(id) != null ? new Answer(204, "", "application/json") : error(404, "No such user: " + id);
        case "POST Users {id}":
            return ".search".equals(id) ? search(json(body)) : error(404, path);
        case "PUT UserStatusChanger {id}":
            return users.containsKey(id) ? ok(200, set(users, id, "active", json(body).get("active")))
                    : error(404, "No such user: " + id);
        case "POST MePasswordResetRequestor":
            return userNamed(json(body).getString("userName")) != null ? ok(201, Json.createObjectBuilder().add("userName", json(body).getString("userName")).build())
                    : error(404, "No such user");
        case "GET IdentityProviders":
            return ok(200, list(new ArrayList<>(identityProviders.values())));
        case "POST IdentityProviders":
            return ok(201, store(identityProviders, Json.createObjectBuilder(json(body))));
        case "PATCH IdentityProviders {id}":
            return patch(identityProviders, id, json(body));
        case "GET Rules {id}":
            return ok(200, Json.createObjectBuilder().add("id", id).add("return", defaultIdpRule).build());
        case "PATCH Rules {id}":
            defaultIdpRule = apply(Json.createObjectBuilder().add("return", defaultIdpRule).build(), json(body)).getJsonArray("return");
            return ok(200, Json.createObjectBuilder().add("id", id).add("return", defaultIdpRule).build());
        case "GET PasswordPolicies {id}":
            return passwordPolicies.containsKey(id) ? ok(200, passwordPolicies.get(id)) : error(404, "No such policy: " + id);
        case "PATCH PasswordPolicies {id}":
            return patch(passwordPolicies, id, json(body));
        case "POST CustomClaims":
            customClaims.add(json(body));
            return ok(201, json(body));
        case "PATCH Settings {id}":
            settings = apply(settings, json(body));
            return ok(200, settings);
        case "POST Apps":
            return createApp(json(body));
        default:
            return error(404, "No such endpoint: " + method + " " + path);
        }
    }

    /**
     * Client credentials: an access token for the app; JWT bearer: the tokens of the active user an
     * authn token names; authorization code: the tokens of an OpenID Connect sign-in. The client
     * authenticates by HTTP Basic or by client_id and client_secret in the form.
     */
    private Answer token(String authorization, Map<String, String> form) {
        String[] client = authorization == null || !authorization.startsWith("Basic ")
                ? form.containsKey("client_secret") ? new String[] {form.get("client_id"), form.get("client_secret")} : new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (client.length != 2 || !apps.containsKey(client[0]) || !apps.get(client[0]).getString("clientSecret").equals(client[1])) {
            return ok(401, Json.createObjectBuilder().add("error", "invalid_client").build());
        }
        String accessToken = random();
        JsonObjectBuilder answer = Json.createObjectBuilder().add("access_token", accessToken).add("token_type", "Bearer").add("expires_in", 3600);
        if ("client_credentials".equals(form.get("grant_type"))) {
            tokens.put(accessToken, client[0]);
            return ok(200, answer.build());
        }
        if ("authorization_code".equals(form.get("grant_type"))) {
            JsonObject grant = codes.remove(form.getOrDefault("code", ""));
            if (grant == null || !grant.getString("client_id").equals(client[0]) || !grant.getString("redirect_uri").equals(form.get("redirect_uri"))) {
                return ok(400, Json.createObjectBuilder().add("error", "invalid_grant").build());
            }
            return ok(200, answer.add("id_token", jwt(grant.getJsonObject("claims"))).build());
        }
        String userId = authnTokens.remove(String.valueOf(form.get("assertion")));
        if (!GRANT_JWT_BEARER.equals(form.get("grant_type")) || userId == null || !users.containsKey(userId) || !users.get(userId).getBoolean("active", true)) {
            return ok(400, Json.createObjectBuilder().add("error", "invalid_grant").build());
        }
        JsonObject user = users.get(userId);
        JsonObjectBuilder claims = Json.createObjectBuilder().add("sub", user.getString("userName")).add("aud", client[0])
                .add("email", user.getJsonArray("emails").getJsonObject(0).getString("value"));
        for (JsonObject claim : customClaims) {
            claims.add(claim.getString("name"), value(user, claim.getString("value")));
        }
        return ok(200, answer.add("id_token", jwt(claims.build())).add("refresh_token", random()).build());
    }

    /** An unsigned JWT of the claims. */
    private static String jwt(JsonObject claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /**
     * The OpenID Connect issuer's authorization endpoint, for an app's client_id and its
     * redirect_uri, state and nonce: without the account's email, a page that asks for it and the
     * names; with it, a redirect to the redirect_uri with a code and the state, or, when no active
     * user has that email, with error=access_denied and the state.
     */
    private Answer authorize(Map<String, String> form) {
        if (!apps.containsKey(form.get("client_id")) || !"code".equals(form.get("response_type")) || form.get("redirect_uri") == null) {
            return error(400, "Invalid authorization request");
        }
        if (form.get("email") == null) {
            return page("Sign in", "", form, ACCOUNT);
        }
        JsonObject user = userNamed(form.get("email"));
        if (user == null || !user.getBoolean("active", true)) {
            return new Answer(302, "", "text/plain", form.get("redirect_uri") + "?error=access_denied&state="
                    + URLEncoder.encode(form.getOrDefault("state", ""), StandardCharsets.UTF_8));
        }
        String code = random();
        codes.put(code, Json.createObjectBuilder().add("client_id", form.get("client_id")).add("redirect_uri", form.get("redirect_uri"))
                .add("claims", Json.createObjectBuilder().add("iss", "http://localhost:" + port() + "/oauth2/v1").add("sub", form.get("email")).add("aud", form.get("client_id"))
                        .add("nonce", form.getOrDefault("nonce", "")).add("email", form.get("email"))
                        .add("given_name", form.getOrDefault("givenName", "-")).add("family_name", form.getOrDefault("familyName", "-"))
                        .add("iat", Instant.now().getEpochSecond()).add("exp", Instant.now().getEpochSecond() + 3600)).build());
        return new Answer(302, "", "text/plain", form.get("redirect_uri") + "?code=" + code + "&state="
                + URLEncoder.encode(form.getOrDefault("state", ""), StandardCharsets.UTF_8));
    }

    /**
     * The SAML identity provider's single sign-on endpoint (HTTP-POST binding): a posted
     * AuthnRequest and its RelayState get the page that asks for the account's email and names;
     * with them, a page that posts a Response to the request's AssertionConsumerServiceURL, in
     * reply to the request's ID, whose Assertion (the email, for the request's Issuer, valid for five minutes) is signed
     * (RSA-SHA256, enveloped). An email that no active user has is refused.
     */
    private Answer samlSignIn(Map<String, String> form) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("SAMLRequest", form.getOrDefault("SAMLRequest", ""));
        fields.put("RelayState", form.getOrDefault("RelayState", ""));
        if (form.get("email") == null) {
            return page("Sign in", "", fields, ACCOUNT);
        }
        JsonObject user = userNamed(form.get("email"));
        if (user == null || !user.getBoolean("active", true)) {
            return error(403, "No active user: " + form.get("email"));
        }
        try {
            Element request = xml(new String(Base64.getDecoder().decode(form.get("SAMLRequest")), StandardCharsets.UTF_8)).getDocumentElement();
            fields.remove("SAMLRequest");
            String issuer = "http://localhost:" + port() + "/saml";
            Instant now = Instant.now();
            Document response = xml(("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"%s\" ID=\"_%s\""
                    + " Version=\"2.0\" IssueInstant=\"%s\" Destination=\"%s\" InResponseTo=\"%s\"><saml:Issuer>%s</saml:Issuer>"
                    + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                    + "<saml:Assertion ID=\"_%s\" Version=\"2.0\" IssueInstant=\"%3$s\"><saml:Issuer>%6$s</saml:Issuer>"
                    + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">%s</saml:NameID>"
                    + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData InResponseTo=\"%5$s\""
                    + " Recipient=\"%4$s\" NotOnOrAfter=\"%9$s\"/></saml:SubjectConfirmation></saml:Subject>"
                    + "<saml:Conditions NotBefore=\"%3$s\" NotOnOrAfter=\"%s\"><saml:AudienceRestriction><saml:Audience>%s</saml:Audience></saml:AudienceRestriction>"
                    + "</saml:Conditions><saml:AttributeStatement>"
                    + "<saml:Attribute Name=\"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress\"><saml:AttributeValue>%8$s</saml:AttributeValue>"
                    + "</saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>").formatted(SAML, random(), now,
                    escape(request.getAttribute("AssertionConsumerServiceURL")), escape(request.getAttribute("ID")), issuer, random(),
                    escape(form.get("email")), now.plusSeconds(300), escape(request.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent())));
            Element assertion = (Element) response.getElementsByTagNameNS(SAML, "Assertion").item(0);
            assertion.setIdAttributeNS(null, "ID", true);
            XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
            Reference reference = signatures.newReference("#" + assertion.getAttribute("ID"), signatures.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            SignedInfo signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            // The signature follows the Assertion's Issuer, as the SAML schema places it.
            signatures.newXMLSignature(signedInfo, null).sign(new DOMSignContext(samlKey.getPrivateKey(), assertion, assertion.getFirstChild().getNextSibling()));
            StringWriter text = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(text));
            fields.put("SAMLResponse", Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)));
            return page("Signed in", request.getAttribute("AssertionConsumerServiceURL"), fields, "<script>document.forms[0].submit()</script>");
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid SAML request: " + e.getMessage(), e);
        }
    }

    private static Document xml(String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The value of an expression $user.a.0.b in the user, or the expression itself. */
    private static JsonValue value(JsonObject user, String expression) {
        if (!expression.startsWith("$user.")) {
            return Json.createValue(expression);
        }
        JsonValue value = user;
        for (String step : expression.substring(6).split("\\.")) {
            value = value instanceof JsonArray ? ((JsonArray) value).get(Integer.parseInt(step))
                    : value instanceof JsonObject ? ((JsonObject) value).getOrDefault(step, JsonValue.NULL) : JsonValue.NULL;
        }
        return value;
    }

    private Answer createUser(JsonObject scim) {
        if (userNamed(scim.getString("userName")) != null) {
            return error(409, "User already exists: " + scim.getString("userName"));
        }
        JsonArrayBuilder emails = Json.createArrayBuilder();
        for (JsonValue email : scim.getJsonArray("emails")) {
            emails.add(Json.createObjectBuilder(email.asJsonObject()).add("verified", false));
        }
        JsonObjectBuilder user = Json.createObjectBuilder(scim).remove("password").add("emails", emails).add("active", true)
                .add("meta", Json.createObjectBuilder().add("created", Instant.now().toString()).add("resourceType", "User"));
        return ok(201, store(users, user));
    }

    /** The id of the user whose ocid it is, else the id itself: a user is found by either. */
    private String ocid(String id) {
        return users.values().stream().filter(user -> user.getString("ocid").equals(id)).map(user -> user.getString("id")).findFirst().orElse(id);
    }

    private JsonObject userNamed(String userName) {
        return users.values().stream().filter(user -> user.getString("userName").equalsIgnoreCase(userName)).findFirst().orElse(null);
    }

    /** Users/.search: a filter of "attribute sw \"value\"" terms joined by or; startIndex (from 1) and count. */
    private Answer search(JsonObject request) {
        List<JsonObject> found = new ArrayList<>();
        Matcher term = Pattern.compile("(\\w+) sw \"((?:[^\"\\\\]|\\\\.)*)\"").matcher(request.getString("filter", ""));
        List<String[]> terms = new ArrayList<>();
        while (term.find()) {
            terms.add(new String[] {term.group(1), term.group(2).replace("\\\"", "\"").replace("\\\\", "\\").toLowerCase()});
        }
        for (JsonObject user : users.values()) {
            boolean matches = terms.isEmpty();
            for (String[] t : terms) {
                for (String value : attribute(user, t[0])) {
                    matches |= value.toLowerCase().startsWith(t[1]);
                }
            }
            if (matches) {
                found.add(user);
            }
        }
        int start = request.getInt("startIndex", 1);
        List<JsonObject> page = found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + request.getInt("count", found.size()), found.size()));
        return ok(200, Json.createObjectBuilder(list(page)).add("totalResults", found.size()).add("startIndex", start)
                .add("itemsPerPage", page.size()).build());
    }

    private static List<String> attribute(JsonObject user, String name) {
        List<String> values = new ArrayList<>();
        if (name.equals("phoneNumbers")) {
            user.getOrDefault("phoneNumbers", JsonValue.EMPTY_JSON_ARRAY).asJsonArray().forEach(phone -> values.add(phone.asJsonObject().getString("value")));
        } else if (name.equals("displayName")) {
            JsonObject fullName = user.getJsonObject("name");
            values.add(fullName.getString("givenName", "") + " " + fullName.getString("familyName", ""));
        } else if (user.get(name) instanceof JsonString) {
            values.add(user.getString(name));
        }
        return values;
    }

    private Answer createApp(JsonObject app) {
        String clientId = random();
        JsonArray redirects = app.getJsonArray("redirectUris");
        apps.put(clientId, Json.createObjectBuilder().add("clientSecret", random())
                .add("redirect", redirects.isEmpty() ? "" : redirects.getString(0)).add("error", app.getString("errorPageUrl", "")).build());
        return ok(201, Json.createObjectBuilder(app).add("id", random()).add("name", clientId)
                .add("clientSecret", apps.get(clientId).getString("clientSecret")).build());
    }

    /** The sign-in form: a new request state, and the social providers that the default rule lets users sign in with. */
    private Answer authenticateForm(String clientId) {
        if (clientId == null) {
            return error(401, "Not an app's token");
        }
        String requestState = random();
        requestStates.put(requestState, clientId);
        JsonArrayBuilder configured = Json.createArrayBuilder();
        String active = "[]";
        for (JsonValue rule : defaultIdpRule) {
            active = rule.asJsonObject().getString("name").equals("SocialIDPs") ? rule.asJsonObject().getString("value") : active;
        }
        for (JsonValue id : Json.createReader(new StringReader(active)).readArray()) {
            JsonObject provider = identityProviders.get(((JsonString) id).getString());
            if (provider != null) {
                configured.add(Json.createObjectBuilder().add("idpName", provider.getString("partnerName"))
                        .add("idpId", provider.getString("id")).add("idpType", provider.getString("type")));
            }
        }
        return ok(200, Json.createObjectBuilder().add("requestState", requestState).add("nextOp", Json.createArrayBuilder().add("credSubmit"))
                .add("IDP", Json.createObjectBuilder().add("configuredIDPs", configured)).build());
    }

    /** socialRegister: makes the user of a social account that no user had, and answers an authn token for it. */
    private Answer socialRegister(JsonObject request) {
        if (!"socialRegister".equals(request.getString("op", "")) || !requestStates.containsKey(request.getString("requestState", ""))) {
            return error(400, "Invalid request");
        }
        JsonObject attributes = request.getJsonObject("socialSCIMAttrs");
        Answer created = createUser(Json.createObjectBuilder().add("userName", attributes.getString("userName"))
                .add("name", Json.createObjectBuilder().add("givenName", attributes.getString("givenName")).add("familyName", attributes.getString("familyName")))
                .add("emails", Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", attributes.getString("email")).add("primary", true)))
                .add(SOCIAL, Json.createObjectBuilder().add("socialAccounts", Json.createArrayBuilder())).build());
        if (created.status != 201) {
            return created;
        }
        String authnToken = random();
        authnTokens.put(authnToken, json(created.body).getString("id"));
        return ok(200, Json.createObjectBuilder().add("authnToken", authnToken).build());
    }

    /**
     * The social provider's page, in place of the provider: without the account's email, a form
     * that asks for it; with it, a page that posts the authn token of the user with that email to
     * the app's redirect URI, or, when there is none, the account's details (encrypted with the
     * app's client secret) to the app's error page. A user that is not active is refused.
     */
    private Answer socialSignIn(Map<String, String> form) {
        JsonObject app = apps.get(form.get("clientId"));
        if (app == null || !tokens.containsKey(form.get("authorization")) || !requestStates.containsKey(form.get("requestState"))) {
            return error(400, "Invalid sign-in request");
        }
        Map<String, String> fields = new LinkedHashMap<>(form);
        if (form.get("email") == null) {
            fields.remove("givenName");
            fields.remove("familyName");
            return page("Sign in with " + escape(form.get("idpName")), "", fields, ACCOUNT);
        }
        JsonObject user = userNamed(form.get("email"));
        if (user != null && !user.getBoolean("active", true)) {
            return error(403, "User is not active: " + form.get("email"));
        }
        fields.clear();
        if (user != null) {
            String authnToken = random();
            authnTokens.put(authnToken, user.getString("id"));
            fields.put("authnToken", authnToken);
            return page("Signed in", app.getString("redirect"), fields, "<script>document.forms[0].submit()</script>");
        }
        JsonObject account = Json.createObjectBuilder().add("userName", form.get("email")).add("email", form.get("email"))
                .add("givenName", form.getOrDefault("givenName", "-")).add("familyName", form.getOrDefault("familyName", "-")).build();
        fields.put("userData", encrypt(account.toString(), app.getString("clientSecret")));
        fields.put("requestState", form.get("requestState"));
        return page("Not registered", app.getString("error"), fields, "<script>document.forms[0].submit()</script>");
    }

    /** base64url(IV, AES/CBC/PKCS5 of the text), the key the first 16 bytes of SHA-256 of the client secret. */
    private static String encrypt(String text, String clientSecret) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(clientSecret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[16 + encrypted.length];
            System.arraycopy(iv, 0, all, 0, 16);
            System.arraycopy(encrypted, 0, all, 16, encrypted.length);
            return Base64.getUrlEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer page(String title, String action, Map<String, String> fields, String rest) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>").append(title).append("</title></head><body><form method=\"post\" action=\"")
                .append(escape(action)).append("\">");
        fields.forEach((name, value) -> html.append("<input type=\"hidden\" name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\">"));
        return new Answer(200, html.append(rest).append("</form></body></html>").toString(), "text/html");
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Applies a SCIM PatchOp request to the resource of the id. */
    private Answer patch(Map<String, JsonObject> resources, String id, JsonObject request) {
        if (!resources.containsKey(id)) {
            return error(404, "No such resource: " + id);
        }
        resources.put(id, apply(resources.get(id), request));
        return ok(200, resources.get(id));
    }

    /** The resource with the request's Operations applied: add and replace set the path's value, remove removes it. */
    private static JsonObject apply(JsonObject resource, JsonObject request) {
        for (JsonValue value : request.getJsonArray("Operations")) {
            JsonObject operation = value.asJsonObject();
            String path = operation.getString("path");
            int extension = path.lastIndexOf(':');
            String[] steps = path.startsWith("urn:") ? new String[] {path.substring(0, extension), path.substring(extension + 1)} : path.split("\\.");
            resource = set(resource, steps, 0, operation.getString("op").equals("remove") ? null : operation.get("value"));
        }
        return resource;
    }

    private static JsonObject set(JsonObject resource, String[] steps, int step, JsonValue value) {
        JsonObjectBuilder changed = Json.createObjectBuilder(resource);
        if (step < steps.length - 1) {
            JsonValue inner = resource.get(steps[step]);
            changed.add(steps[step], set(inner instanceof JsonObject ? (JsonObject) inner : JsonValue.EMPTY_JSON_OBJECT, steps, step + 1, value));
        } else if (value == null) {
            changed.remove(steps[step]);
        } else {
            changed.add(steps[step], value);
        }
        return changed.build();
    }

    private static JsonObject set(Map<String, JsonObject> resources, String id, String name, JsonValue value) {
        resources.put(id, Json.createObjectBuilder(resources.get(id)).add(name, value).build());
        return Json.createObjectBuilder().add("id", id).add(name, value).build();
    }

    private static JsonObject store(Map<String, JsonObject> resources, JsonObjectBuilder resource) {
        String id = random();
        JsonObject stored = resource.add("id", id).add("ocid", "ocid1.resource." + id).build();
        resources.put(id, stored);
        return stored;
    }

    private static JsonObject list(List<JsonObject> resources) {
        return Json.createObjectBuilder().add("schemas", Json.createArrayBuilder().add("urn:ietf:params:scim:api:messages:2.0:ListResponse"))
                .add("totalResults", resources.size()).add("Resources", Json.createArrayBuilder(resources)).build();
    }

    /** The bearer token, if it is the admin token or one this service gave out; else null. */
    private String bearer(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        return token != null && (token.equals(adminToken) || tokens.containsKey(token)) ? token : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static JsonObject json(String body) {
        return Json.createReader(new StringReader(body)).readObject();
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Answer ok(int status, JsonObject body) {
        return new Answer(status, body.toString(), "application/json");
    }

    private static Answer error(int status, String detail) {
        return ok(status, Json.createObjectBuilder().add("status", String.valueOf(status)).add("detail", detail).build());
    }

    private static final class Answer {
        final int status;
        final String body;
        final String contentType;
        final String location;

        Answer(int status, String body, String contentType) {
            this(status, body, contentType, null);
        }

        Answer(int status, String body, String contentType, String location) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.location = location;
        }
    }
}
