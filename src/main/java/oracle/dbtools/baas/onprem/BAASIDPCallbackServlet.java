package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Ends a sign-in that BAASIDPServlet sent to an identity provider: the provider sends the user back
 * here with the state of the sign-in (OAuth: a GET with the code; SAML: a POST of the response with
 * the RelayState). The user's details are read from the provider's answer, the user is signed in to
 * the project, and the app is answered as the sign-in's device asks.
 */
@Dispatches(value = {@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/callback")})
@Provides({HttpServletBase.class})
@EnabledBy(value = "feature.baas.enabled")
public class BAASIDPCallbackServlet extends BAASOperationServlet {
    private final BAASSocialFlowDriver socialDriver;
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    private static final long serialVersionUID = 1L;

    @Inject
    public BAASIDPCallbackServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASAuthCredentialsMap baasAuthCredentialsMap) {
        super(conn, log, pathTemplates);
        this.socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        signIn(req, res, req.getParameter("state"));
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        signIn(req, res, req.getParameter("RelayState"));
    }

    private void signIn(HttpServletRequest req, HttpServletResponse res, String state) throws IOException {
        // The session is taken out, so a state ends one sign-in only.
        String stored = this.baasAuthCredentialsMap.remove(state);
        if (stored == null) {
            BAAS.Response.onError(res, 400, "Unknown or used state");
            return;
        }
        JsonObject session = Json.createReader(new StringReader(stored)).readObject();
        String authMethod = session.getString("method");
        String answer = req.getParameter(authMethod.startsWith("saml_") ? "SAMLResponse" : "code");
        if (answer == null) {
            BAAS.Response.onError(res, 400, "No answer from " + authMethod);
            return;
        }
        JsonObject signedIn;
        try {
            JsonObject user = BAASAuthProvider.of(this.socialDriver.getCredentials(authMethod), session, answer, log).getUserDetails();
            signedIn = this.socialDriver.registerUser(this.project.getProjectId(), user);
        } catch (BAASSecretHandlerProvider.GetException e) {
            BAAS.Response.onError(res, e.getCode(), e.getMessage());
            return;
        } catch (AuthProtocolException e) {
            BAAS.Response.onError(res, e.status, e.getMessage());
            return;
        } catch (BAASVerifier.Exception e) {
            BAAS.Response.onError(res, e.statusCode, e.getMessage());
            return;
        }
        BAAS.Response.onSignIn(res, session.getString("device"), session.getString("appId"), signedIn);
    }
}
