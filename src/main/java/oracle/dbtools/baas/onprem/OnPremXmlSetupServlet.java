/*
 * Console endpoint for configuring a project's sign-in methods. service first checks project
 * access through BAAS.Project and then dispatches on the HTTP method. GET reports the stored
 * credentials and the active flag for one identity-provider method. POST runs submitted
 * credentials through the matching secret-store adapter, converting them to key-store form, and
 * hands the rebuilt request to the resource module loaded from baas_console.xml. GET requests
 * without a recognised provider method, and POST requests with smethod "epw", go straight to that
 * module. When the module does not handle a request, the base servlet's service is called.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.onprem.OAuthCredentials;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

@Provides
@Dispatches(value = {@PathTemplate( name = "SetupOnpremAuth", value = "/_/baas-panel/idm/:project_id/signmethod", methods = {"POST", "GET"})})
@EnabledBy(value = "feature.baas.enabled")
public class OnPremXmlSetupServlet extends HttpServletBase {
    // Matched by exact name. All other provider methods are recognised only by the saml_ or oidc_
    // prefix.
    private static final List<String> SOCIAL_PROVIDERS = List.of("google","facebook","github");
    private static final String[] DELEGATE_XMLS = {"META-INF/modules/baas/baas_console.xml"};
    private final CryptoAgent crypto;
    private final Log log;
    private final ResourceModuleDelegate delegate;
    private final HttpRequests requests;
    private final Connection conn;
    private final PathTemplates pathTemplates;
    private final BAASSocialFlowDriver socialDriver;

    @Inject
    OnPremXmlSetupServlet(Log log, HttpRequests requests, PathTemplates pathTemplates, ResourceModuleDelegates resourceModules
            ,CryptoAgent crypto, Connection conn) {
        this.log = log;
        this.crypto = crypto;
        this.requests = requests;
        this.conn = conn;
        this.pathTemplates = pathTemplates;
        this.socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
        try {
            // An IOException here becomes InternalServerException, so the servlet cannot be
            // created without its resource module.
            this.delegate = resourceModules.using(DELEGATE_XMLS);
        } catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }
        log.fine("OnPremXmlSetupServlet created");
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        // Binds newRequest for the rest of the method; anything that is not HTTP is refused.
        if (!(req instanceof HttpServletRequest newRequest))
            throw new ServletException("non-HTTP request or response");

        HttpServletResponse chkResp = (HttpServletResponse)resp;
        PathTemplateMatch template = pathTemplates.matchedTemplate(newRequest);

        String projectId = template.parameters().get("project_id");
        log.fine("BAASInfo ProjectId: " + projectId);
        BAAS.Project prj = new BAAS.Project(conn,log,projectId);
        // Access is checked before any method-specific work. A refusal is a 403 naming the
        // project, e.g. "Invalid ProjectId: p1".
        if (!prj.checkAccess()) {
            BAAS.Response.onError(chkResp, 403, "Invalid ProjectId: %s".formatted(projectId));
            return;
        }

        var method = newRequest.getMethod();
        switch (method) {
            case "POST":
                handlePost(prj,req,resp);
                break;
            case "GET":
                handleGet(prj,req,resp);
                break;
            // Other HTTP methods write no response here.
            default:
                break;
        }
    }

    private void handleGet(BAAS.Project prj, ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        String method = req.getParameter("smethod");
        boolean isActive;
        // For example, smethod=google or smethod=oidc_x takes the provider path below, while a
        // missing smethod or smethod=users goes to the module.
        if (method == null || (!SOCIAL_PROVIDERS.contains(method) && !method.startsWith("saml_") && !method.startsWith("oidc_"))) {
            // Not an IdP method: leave it to the resource module
            if (!this.delegate.service(req, resp)) {
                log.fine("delegate service return false");
                super.service(req, resp);
            }
            return;
        }
        try {
          // The active flag is read before credentials. On failure the status code is kept, but
          // the client gets a fixed message while the detail is logged.
          isActive = socialDriver.isActive(prj.getProjectId(),method);
        } catch (BAASVerifier.Exception e) {
            log.warning(e.getMessage());
            BAAS.Response.onError((HttpServletResponse)resp,e.statusCode, "Failed to get IdP status");
            return;
        }
        // Get Credentials
        BAASSecretHandler secretHandler;
        try {
            secretHandler = this.socialDriver.getCredentials(method);
        } catch (BAASSecretHandlerProvider.GetException e) {
            String errMsg = e.getMessage();
            int errCode = e.getCode();
            // A 503 from the credential provider is reported as 404 "Credentials not registered".
            // Other codes pass through unchanged.
            if (errCode == 503) {
                errCode = 404;
                errMsg = "Credentials not registered";
            }
            BAAS.Response.onError((HttpServletResponse)resp, errCode, errMsg);
            return;
        }
        JsonObject response;
        // The response shape depends on the prefix. active is sent as 1 or 0.
        if (method.startsWith("saml_")) {
            SAMLCredentials clientCredentials = (SAMLCredentials) secretHandler;
            response = Json.createObjectBuilder()
                    .add("entityID", clientCredentials.getEntityID())
                    .add("SSOurl", clientCredentials.getSSOurl())
                    .add("certificate", clientCredentials.getCertificate())
                    .add("serviceEntityID", clientCredentials.getServiceEntityID())
                    .add("active",(isActive ? 1 : 0))
                    .build();
        } else if (method.startsWith("oidc_")) {
            OIDCCredentials clientCredentials = (OIDCCredentials) secretHandler;
            response = Json.createObjectBuilder()
                    .add("ci", clientCredentials.getClientId())
                    .add("cs", clientCredentials.getClientSecret())
                    .add("issuerURL",clientCredentials.getIssuerURL())
                    .add("active",(isActive ? 1 : 0))
                    .build();
        } else {
            // Only the three social names reach this branch, because the filter above let no other
            // names through.
            OAuthCredentials clientCredentials = (OAuthCredentials) secretHandler;
            response = Json.createObjectBuilder()
                    .add("ci", clientCredentials.getClientId())
                    .add("cs", clientCredentials.getClientSecret())
                    .add("active",(isActive ? 1 : 0))
                    .build();
        }
        BAAS.Response.onSuccess((HttpServletResponse)resp,response);
    }

    private void handlePost(BAAS.Project prj, ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        log.fine("OnPremXmlSetupServlet: POST");
        // Reading the body here consumes the input stream. That is why both branches below hand on
        // a rebuilt request instead of the original.
        JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
        String method = req.getParameter("smethod");
        if ("epw".equals(method))  {
            // The body was read above, so the module gets it in a rebuilt request
            ImmutableHttpServletRequest epw = requests.modify(req)
                    .body(new ByteArrayInputStream(reqBody.toString().getBytes()))
                    .build();
            // The module writes the response; the base service is only a fallback when it
            // declines.
            if (!this.delegate.service(epw, resp)){
                log.fine("epw delegate service return false");
                super.service(epw,resp);
            }
            return;
        }
        // Check valid method
        BAASSecretStoreAdapter adapter;
        // A missing smethod, or one that is neither saml_, oidc_ nor a social name, ends with 400
        // before any conversion.
        if (method != null && method.startsWith("saml_")) {
            adapter = new SAMLSecretStoreAdapter(this.crypto);
        } else if (method != null && (method.startsWith("oidc_") || (SOCIAL_PROVIDERS.contains(method)))) {
            adapter = new OnPremSecretStoreAdapter(this.crypto);
        } else {
            BAAS.Response.onError((HttpServletResponse)resp, 400, "Invalid smethod");
            return;
        }
        // Convert the credentials for the key store, then pass the request on to the delegate
        String convertedRequest = adapter.convertToKeyStore(reqBody.toString().getBytes());
        ImmutableHttpServletRequest request = requests.modify(req)
                .body(new ByteArrayInputStream(convertedRequest.getBytes()))
                .build();
        log.fine("OnPremXmlSetupServlet: secret encrypted!");
        // As with epw, the module owns the response, and the base service only runs if it
        // declines.
        if (!this.delegate.service(request, resp)) {
            log.fine("delergate service return false");
            super.service(request, resp);
        }
    }
}
