/*
 * Serves POST /oauth/token for clients that have already passed HTTP Basic authentication and hold
 * the client-application privilege, and returns tokens as a JSON body. doPost resolves the client
 * from the remote user, reads the form fields into a TokenRequest and dispatches on grant_type to
 * one of four handlers: password, refresh token, authorization code or client credentials. Each
 * handler checks the grant against stored approvals and sessions through OAuthProvider. Then
 * generateTokens creates the tokens, records a new user session and renders the response. The code
 * and refresh-token handlers delete the session they consumed in a finally block.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Dispatches(@PathTemplate(
    value = "/oauth/token",
    methods = { "POST" },
    requiresPrivilege = OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE, authSchemes = { HTTPAuthenticationScheme.BASIC }))
public class OAuthTokenEndpoint extends HttpServlet {
    private final AccessTokensFactory accessTokensFactory;

    private final Authenticators authenticators; 
    private final Log LOG;
    private final RoleBasedPrincipals principals;
    private final OAuthProvider provider;
    private final HttpRequests requests;
    // Sent with every token response so that no cache keeps a copy of the issued tokens.
    private static final String NO_CACHE_CONTROL_DATA = "no-cache, no-store, max-age=0";
    public static final String CLIENT_APP_PRIVILEGE = "oracle.dbtools.oauth.client.application";
    
    private static final long serialVersionUID = -7988539076470015219L;
    
    @Inject
    public OAuthTokenEndpoint(Log log, 
    		HttpRequests requests, 
    		Authenticators authenticators,
    		RoleBasedPrincipals principals, 
            AccessTokensFactory accessTokensFactory,
            OAuthProvider provider) {
    	this.LOG = log;
    	this.requests = requests;
    	this.authenticators = authenticators;
    	this.principals = principals;
        this.provider = provider;
        this.accessTokensFactory = accessTokensFactory;
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        // The client ID will have been authenticated already
        String clientIdentifier = request.getRemoteUser();
        try {
            // Get the request parameters
            final TokenRequest tokenRequest = new TokenRequest();

            // The client is resolved from the Basic-authenticated identifier before any form field
            // is read, so every handler can rely on tokenRequest.client.
            tokenRequest.client = provider.getClientFromIdentifier(clientIdentifier, request);

            FormFields formFields = new FormFields(request);
            // getRequiredField throws MissingFormFieldException when the field is absent, which
            // becomes invalid_request below. The value is upper-cased, so refresh_token maps to
            // REFRESH_TOKEN. A value outside the four constants makes valueOf throw
            // IllegalArgumentException.
            String text = formFields.getRequiredField("grant_type");
            tokenRequest.grantType = GrantType.valueOf(text.toUpperCase());

            text = formFields.get("code");
            tokenRequest.code = text;

            text = formFields.get("redirect_uri");
            tokenRequest.redirectUri = text;

            text = formFields.get("username");
            tokenRequest.username = text;

            text = formFields.get("password");
            // The password is kept as a char array and stays null when the field is absent.
            if (text != null) {
                tokenRequest.password = text.toCharArray();
            }

            text = formFields.get("scope");
            if (text != null) {
                // Present only when the scope field was sent, and null otherwise.
                tokenRequest.scopes = Arrays.asList(Text.spaceDelimited(text));
            }

            text = formFields.get("refresh_token");
            tokenRequest.refreshToken = text;

            final String jsonResponse;
            switch (tokenRequest.grantType) {
            case PASSWORD:
                jsonResponse = resourceOwnerCredentials(tokenRequest, request);
                break;

            case REFRESH_TOKEN:
                jsonResponse = refreshToken(tokenRequest);
                break;
                
            case AUTHORIZATION_CODE:
                jsonResponse = authorizationCode(tokenRequest);
                break;
                
            case CLIENT_CREDENTIALS:
                jsonResponse = clientCredentials(tokenRequest, request);
                break;

            // Reached only if GrantType gains a constant that has no case above.
            default:
                throw new ServiceUnavailableException();
            }

            // The body is written and the buffer is flushed to commit the response. An IOException
            // while writing becomes an InternalServerException.
            try {
                response.setContentType("application/json");
                response.getWriter().print(jsonResponse);
                response.addHeader(HttpHeader.CACHE_CONTROL.text(), NO_CACHE_CONTROL_DATA);
                response.flushBuffer();
            } catch (IOException e) {
                throw new InternalServerException(e);
            }
        } catch (MissingFormFieldException e) {
            throw OAuthException.invalidRequest(e, e.missingField());
        }
    }
    
    // CLIENT_CREDENTIALS and PASSWORD grants get only an access token, while AUTHORIZATION_CODE
    // and REFRESH_TOKEN grants get both an access token and a refresh token. In every case a new
    // user session is stored for the approval and principal with null form fields, and its id is
    // only logged.
    private AccessTokens assignTokens(OAuthApproval approval, RoleBasedPrincipal principal, OAuthClient client,
            GrantType grantType) {
        AccessTokens accessTokens;
        if (GrantType.CLIENT_CREDENTIALS.equals(grantType) || GrantType.PASSWORD.equals(grantType)) {
            accessTokens = accessTokensFactory.accessTokenOnly(client);
        } else {
            accessTokens = accessTokensFactory.accessAndRefreshTokens(client);
        }
        BigDecimal sessionId = provider.createUserSession(approval, accessTokens, principal, client, null);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Created OAuth2 user session: " + sessionId +
                       " for approval request with id : " + approval.getId());
        }
        return accessTokens;
    }

    // Resolves the code as an AUTH_CODE token. A missing pair or a missing approval is an invalid
    // grant. The client binding and the redirect URI are then checked, and the principal is
    // rebuilt from the state string stored in the session.
    private String authorizationCode(TokenRequest tokenRequest) {
        Pair<Session, OAuthApproval> sessionAndApproval = provider.sessionAndApprovalByToken(tokenRequest.code, AccessTokens.TokenType.AUTH_CODE);
        if (sessionAndApproval == null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("No session found for specified token");
            }
            throw OAuthException.invalidGrant();
        }
        Session session = sessionAndApproval.first(); 
        OAuthApproval approval = sessionAndApproval.second();
        try {
            if (approval == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("No session found for specified token");
                }
                throw OAuthException.invalidGrant();
            }
            validateClientBinding(tokenRequest, approval);
            validateRedirectUri(tokenRequest, session);
            return generateTokens(approval, principals.fromString(session.getState()), tokenRequest.grantType, tokenRequest.client);
        } finally {
            if (session != null && session.getId().compareTo(BigDecimal.ZERO) > 0) {
                provider.deleteUserSession(session.getId());

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Revoked OAuth2 user session: " + session.getId() +
                               " for approval request: " + approval);
                }
            }
        }
    }

    private boolean authorizeScope(RoleBasedPrincipal principal, Scope scope) {
        boolean authorized = scope.authorized(principal);
        return authorized;
    }

    // Rejects the grant unless the requesting client has a dbId equal to the approval's clientDbId
    // and uses the AUTH_CODE flow. The ids are compared with compareTo, so 5 and 5.0 match.
    // Refresh-token requests pass through this same check.
    private void validateClientBinding(TokenRequest tokenRequest, OAuthApproval approval) {
        OAuthClient client = tokenRequest.client;
        if (client == null ||
                client.dbId == null ||
                approval.getClientDbId() == null ||
                approval.getClientDbId().compareTo(client.dbId) != 0 ||
                !OAuthProviderImpl.AuthFlow.AUTH_CODE.equals(client.authFlow)) {
            throw OAuthException.invalidGrant();
        }
    }

    // A session with no stored redirect URI skips the check. Otherwise the request must repeat the
    // URI exactly, so a stored /cb and a sent /cb/ fail as an invalid grant.
    private void validateRedirectUri(TokenRequest tokenRequest, Session session) {
        String redirectUri = session.getRedirectUri();
        if (redirectUri == null) {
            return;
        } 
        if (tokenRequest.redirectUri == null || !redirectUri.equals(tokenRequest.redirectUri)) {
            throw OAuthException.invalidGrant();
        }
    }

    // Returns true for an empty collection and stops at the first scope the principal is not
    // authorized for.
    private boolean authorizeScopes(RoleBasedPrincipal principal, Collection<Scope> scopes) {
        boolean authorized = true;
        for (Scope scope : scopes) {
            authorized = authorizeScope(principal, scope);
            if (!authorized) {
                break;
            }
        }
        return authorized;
    }
    
    // Only clients whose flow is CLIENT_CRED may use this grant. Roles come from the principal set
    // on the request by Basic authentication. The approval is looked up with the client id as the
    // user name and is created as APPROVED when its status is null. Any status other than APPROVED
    // is access denied.
    private String clientCredentials(TokenRequest tokenRequest, HttpServletRequest request) {
        OAuthClient client = tokenRequest.client;
        if (!client.authFlow.equals(OAuthProviderImpl.AuthFlow.CLIENT_CRED)) {
            throw OAuthException.invalidGrant();
        }            
        RoleBasedPrincipal clientRoles = HttpServletRequestPrincipal.roleBasedPrincipal(request);
        OAuthApproval approval = provider.checkForExistingApproval(client.clientId, client);
        if (approval.status == null) {
            approval = provider.createApproval(null, client.clientId, client, OAuthProviderImpl.Status.APPROVED);
        }
        if (approval.status != OAuthProviderImpl.Status.APPROVED) {
            throw OAuthException.accessDenied();
        }
        return generateTokens(approval, clientRoles, tokenRequest.grantType, tokenRequest.client);
    }

    // Reads the parameters as alternating name and value pairs, and the ++i inside the loop
    // consumes each value. Null values are left out, so the arguments access_token, x,
    // refresh_token, null render only access_token.
    private String generateTokenResponse(Object... parameters) {
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        for (int i = 0; i < parameters.length; i++) {
            String name = (String) parameters[i];
            Object value = parameters[++i];
            if (value != null) {
                 json.p(name, value);
            }
        }
        StringWriter text = new StringWriter();
        JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
        return text.toString();   
    }

    // Creates the tokens and session through assignTokens, then builds the response fields. The
    // refresh_token field is listed only for the grants that receive a refresh token.
    private String generateTokens(OAuthApproval approval, RoleBasedPrincipal principal, GrantType grantType, OAuthClient client) {
        AccessTokens accessTokens = assignTokens(approval, principal, client , grantType);
        String bearerToken = accessTokens.accessToken();
        String refreshToken = accessTokens.refreshToken();
        final Object[] parameters;
        if (grantType.equals(OAuthTokenEndpoint.GrantType.CLIENT_CREDENTIALS) || grantType.equals(OAuthTokenEndpoint.GrantType.PASSWORD)) {
            parameters = new Object[]{
                    "access_token", bearerToken,
                    "token_type", "bearer",
                    "expires_in", accessTokens.accessDurationInSeconds()
            };
        } else {
            parameters = new Object[]{
                    "access_token", bearerToken,
                    "token_type", "bearer",
                    "expires_in", accessTokens.accessDurationInSeconds(),
                    "refresh_token", refreshToken
            };
        }
        return generateTokenResponse(parameters);
    }

    // Authenticates the resource owner through the injected Authenticators using a
    // ResourceOwnerAuthentication handler built over the stripped request. An invalid result
    // becomes invalid_request naming the username and password fields.
    private RoleBasedPrincipal getPrincipal(HttpServletRequest request) {
        // remove basic auth and cookies
        // remove cookies to not accidentally authenticate with valid ORDS session cookie rather than use username/password
        // send modified request to userAuth and build principal
        HttpServletRequest noCredentials = requests.modify(request)
        .removeHeaders(HttpHeader.COOKIE, HttpHeader.AUTHORIZATION)
        .build();
        CallbackHandler handler = new ResourceOwnerAuthentication(noCredentials);
        AuthenticationResult result = authenticators.authenticate(handler);
        if (result.isValid()) {
            RoleBasedPrincipal principal = principals.principal(result);
            return principal;
        }  
        throw OAuthException.invalidRequest("username, password");
    }
    
	// Follows the same steps as authorizationCode but resolves a REFRESH token and has no redirect
	// check. The old session is deleted in the finally block, so each refresh replaces the session
	// with a new one that carries new tokens.
	private String refreshToken(TokenRequest tokenRequest) {
        Pair<Session, OAuthApproval> sessionAndApproval = provider.sessionAndApprovalByToken(tokenRequest.refreshToken, AccessTokens.TokenType.REFRESH);
        if (sessionAndApproval == null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("No session found for specified token");
            }
            throw OAuthException.invalidGrant();
        }
        Session session = sessionAndApproval.first(); 
        OAuthApproval approval = sessionAndApproval.second();
        try {
            if (approval == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("No session found for specified token");
                }
                throw OAuthException.invalidGrant();
            }
            validateClientBinding(tokenRequest, approval);
            return generateTokens(approval, principals.fromString(session.getState()), tokenRequest.grantType, tokenRequest.client);
        } finally {
            if (session != null && session.getId().compareTo(BigDecimal.ZERO) > 0) {
                provider.deleteUserSession(session.getId());

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Revoked OAuth2 user session: " + session.getId() +
                               " for approval request: " + approval);
                }
            }
        }		
	}
	
    // The authenticated owner must be authorized for every scope the client requires, and an empty
    // scope set passes. The approval is looked up by the submitted username form field and is
    // created as APPROVED when its status is null. Any other status, or a failed scope check, is
    // access denied.
    private String resourceOwnerCredentials(TokenRequest tokenRequest, HttpServletRequest request) {
        OAuthClient client = tokenRequest.client;
        RoleBasedPrincipal principal = getPrincipal(request);
        if (authorizeScopes(principal, client.scopes)) {
            OAuthApproval approval = provider.checkForExistingApproval(tokenRequest.username, client);
            if (approval.getStatus() == null) {
                approval = provider.createApproval(null, tokenRequest.username, client, OAuthProviderImpl.Status.APPROVED);                    
            }
            if (approval.getStatus() == OAuthProviderImpl.Status.APPROVED) {
                return generateTokens(approval, principal, tokenRequest.grantType, tokenRequest.client);
            } else {
                throw OAuthException.accessDenied();
            }
        } else {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Principal is not authorized to access the scopes the client requires");
            }
            throw OAuthException.accessDenied();
        }
    }

    // Throws invalid_scope when the principal lacks any one of the given scopes.
    private void verifyClientAccess(RoleBasedPrincipal principal, Set<Scope> scopes) {
        boolean authorized = authorizeScopes(principal, scopes);
        if (!authorized) {
            throw OAuthException.invalidScope();
        }
    }


    // The constant names are the upper-cased grant_type values that doPost accepts.
    public enum GrantType {
        AUTHORIZATION_CODE,
        CLIENT_CREDENTIALS,
        PASSWORD,
        REFRESH_TOKEN
    }
    
    // Each request gets its own instance, created and filled field by field in doPost through the
    // private constructor, and then passed to one grant handler.
    class TokenRequest {
        private TokenRequest() {
        }

        String code;
        char[] password;
        String redirectUri;
        String refreshToken;
        String username;
        public List<String> scopes;
        OAuthClient client;
        GrantType grantType;

    }

}
