/*
 * Starts a social, OIDC or SAML sign-in for a project. The GET handler asks BAASSocialFlowDriver
 * whether the requested identity provider is active for the project, loads that provider's stored
 * credentials, and builds the callback URL from the base of the incoming request URL. It then
 * saves a JSON record of the attempt in the shared BAASAuthCredentialsMap, keyed by a fresh
 * session id that is also sent to the provider as state. Finally it writes a self-submitting SAML
 * form, or redirects the browser to the provider's authorization URL.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(value = {@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/socialidp")})
@Provides({HttpServletBase.class})
@EnabledBy(value = "feature.baas.enabled")
public class BAASIDPServlet extends BAASOperationServlet {
    private final BAASSocialFlowDriver socialDriver;
    // Shared store of pending sign-in attempts. doGet writes one JSON string per attempt under its
    // session id.
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    private static final long serialVersionUID = -7147812646598104521L;
    // Must stay in step with the callback route, because together with CALLBACK_SUFFIX it forms
    // the redirect URI that providers send the user back to.
    private static final String _AUTH_PREFIX = "baas-services/idm/onprem/";
    private static final String CALLBACK_SUFFIX = "/callback";

    @Inject
    public BAASIDPServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASAuthCredentialsMap baasAuthCredentialsMap) {
        super(conn, log, pathTemplates);
        this.socialDriver = new BAASSocialFlowDriver(conn, crypto,log);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String authMethod = req.getParameter("method");
        String appId = req.getParameter("apiKey");
        String device = req.getParameter("device");
        String codeChallenge = req.getParameter("code_challenge");
        String codeChallengeMethod = req.getParameter("code_challenge_method");
        String context_uri = req.getParameter("context_uri");
        // 32 hex characters. The same value is the map key, the OAuth/OIDC state and the SAML
        // RelayState.
        String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
        // Base-36 text of a SecureRandom long, used as the SAML request ID. The leading underscore
        // keeps the ID from starting with a digit, which an XML ID may not do. For example, a draw
        // of 35 gives "_z".
        String requestId = "_" + Long.toString(Math.abs(new SecureRandom().nextLong()), 36);
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");
        String projectId = this.project.getProjectId();
        /* First Check if the IdProvider is Active*/
        try {
          boolean active = this.socialDriver.isActive(projectId, authMethod);
          // An inactive provider ends the request with 403 before any session is stored or
          // credentials are read.
          if (!active) {
              BAAS.Response.onError(res, 403, "Forbidden IdProvider");
              return;
          }
        } catch (BAASVerifier.Exception e) {
            // The exception carries either 500 for a database failure or the status returned by
            // the profile procedure.
            BAAS.Response.onError(res, e.statusCode, e.getMessage());
            return;
        }
        /* 
         Get ClientId & ClientSecret from store 
        */
        BAASSecretHandler clientCredentials;
        try {
            clientCredentials = this.socialDriver.getCredentials(authMethod);
        } catch (BAASSecretHandlerProvider.GetException e) {
            BAAS.Response.onError(res, e.getCode(), e.getMessage());
            return;
        }

        // extract base url
        String requestURL = req.getRequestURL().toString();
        // The base is everything before the first "baas-services". For example,
        // ".../_/baas-services/idm/onprem/p1/socialidp" yields ".../_/", and the redirect URI
        // becomes ".../_/baas-services/idm/onprem/p1/callback".
        int index = requestURL.indexOf("baas-services");
        if (index != -1) {
            requestURL = requestURL.substring(0, index);
            log.finest(requestURL);
        } else {
            log.finest("Substring not found in the URL.");
            BAAS.Response.onError(res, 500, "Unexpected ERROR");
            return;
        }
        //{baseurl}baas-services/idm/onprem/{projectId}/callback
        String redirectUri = requestURL + _AUTH_PREFIX + projectId + CALLBACK_SUFFIX;

        // -- Save session data in JSON
        JsonObject sessionParams = Json.createObjectBuilder()
                .add("method", authMethod)
                .add("device", (device == null ? "" : device))
                .add("redirecturi", redirectUri)
                .add("appId", (appId == null ? "" : appId))
                .add("state", sessionId)
                .add("context_uri", (context_uri == null ? "" : context_uri))
                .add("code_challenge", (codeChallenge == null ? "" : codeChallenge))
                .add("nonce", nonce) //OIDC
                .add("requestId", requestId)
                .add("code_challenge_method", (codeChallengeMethod == null ? "" : codeChallengeMethod))
                .build();
        // The record is stored before the browser leaves, so it is already in place when the
        // provider returns with the state. Optional parameters were turned into empty strings
        // above because JsonObjectBuilder.add rejects a null String value.
        this.baasAuthCredentialsMap.put(sessionId, sessionParams.toString());

        /*
         Send the user to the IdP: a self-submitting form for SAML,
         a redirect passing ClientId and Session(state) otherwise
        */

        // create map for sending to idp
        Map<String, String> sessionMap = new HashMap<>();
        // Only state is sent for every method. nonce is added just for oidc_ methods, and
        // samlRequestId just for saml_ methods.
        sessionMap.put("state", sessionId);
        if (authMethod.startsWith("oidc_")) {
            sessionMap.put("nonce", nonce);
        }
        if (authMethod.startsWith("saml_")) {
            sessionMap.put("samlRequestId", requestId);
            String reqForm = this.socialDriver.handleSAML(clientCredentials,redirectUri,sessionMap);
            res.setContentType("text/html");
            res.getWriter().write(reqForm);
        } else { //for all other providers
            // initiateRedirect returns null for a method it does not recognise. The check that
            // follows rejects that value instead of redirecting to it.
            String authorizationUrl = this.socialDriver.initiateRedirect(authMethod, clientCredentials, redirectUri, sessionMap);
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(authorizationUrl);
            res.sendRedirect(authorizationUrl);
        }
        return;
    }
}
