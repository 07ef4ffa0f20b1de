/*
 * Authenticates OAuth client applications by checking a client identifier and secret against the
 * ORDS_METADATA.oauth.verify_client database function. authenticate first gets the servlet request
 * from the callback handler. A request whose path info or request URI ends in the built-in token
 * path gets an unknown result, leaving it to other authenticators. Any other request goes to the
 * base class, which calls verify with the extracted credentials. verify turns the returned cursor
 * of role names into a client principal, and callback or SQL failures become OAuth server errors.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

@Provides
@Priority(value = Integer.MAX_VALUE, ring = 3)
public class OAuthClientAuthenticator
    extends OAuthClientAuthenticatorBase
    implements Authenticator {
    private final Connection conn;
    private final OAuthProvider provider;
    /**
     * Matched both exactly and as a suffix, so a request URI such as /ords/x/oauth2/token also
     * counts as the built-in endpoint, while /oauth/token does not end with it.
     */
    private static final String BUILT_IN_TOKEN_ENDPOINT_PATH = "/oauth2/token";

    @Inject
    /* package */ OAuthClientAuthenticator(@Named("ords") Connection conn,
                                           RoleBasedPrincipals principals,
                                           OAuthProvider provider) {
        super(principals);
        this.conn = conn;
        this.provider = provider;
    }

    @Override
    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        HttpServletRequestCallback requestCallback = new HttpServletRequestCallback();
        try {
            // The handler fills requestCallback with the current request. If it cannot, the
            // request fails as a server error instead of being treated as unauthenticated.
            callbackHandler.handle(new Callback[] { requestCallback });
        } catch (IOException | UnsupportedCallbackException e) {
            throw OAuthException.serverError(e);
        }
        HttpServletRequest request = requestCallback.getRequest();
        // Requests for the built-in token endpoint are declined here and left
        // to other authenticators.
        if (request != null && isBuiltInTokenEndpoint(request)) {
            return unknown();
        }
        return super.authenticate(callbackHandler);
    }

    /*
     * Verify the client identifier and secret.
     */
    @Override
    protected AuthenticationResult verify(String clientId, TextSecret clientSecret) {
        // Runs before the shared connection is used, so an availability check that throws stops
        // the call before any SQL runs.
        provider.checkORDSAvailable();
        boolean valid = false;
        // Use ORDS_METADATA to verify the client credentials
        try (final CallableStatement stmt = conn.prepareCall(
                  "begin ? := ORDS_METADATA.oauth.verify_client(p_client_identifier => ?, p_client_secret => ?); end;")) {
            stmt.registerOutParameter(1, OracleTypes.CURSOR);
            stmt.setString(2, clientId);
            // The secret is decrypted only at the moment it is bound to the call, and the plain
            // text never reaches a field.
            stmt.setString(3, SecretsUtil.decryptSecret(clientSecret));
            stmt.execute();
            // Reading the result needs the Oracle driver's statement type. A null cursor marks the
            // credentials as invalid, and any non-null cursor marks them valid.
            try (final ResultSet rs = ((OracleCallableStatement) stmt).getCursor(1)) {
                valid = rs != null;
                if (valid) {
                    List<String> roles = new ArrayList<>();
                    // Each row's name column becomes one role, so an empty cursor still gives a
                    // valid principal that has no roles.
                    while (rs.next()) {
                        roles.add(rs.getString("name"));
                    }
                    String[] clientRoles = roles.toArray(new String[0]);
                    RoleBasedPrincipal clientPrincipal = clientPrincipal(clientId, clientRoles);
                    // Returning inside both try-with-resources blocks still closes the result set
                    // and then the statement.
                    return AuthenticationResult.valid(clientPrincipal);
                } else {
                    return invalid();
                }
            }
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * Both the path info and the full request URI are checked, because either one may be null or
     * may be the value that carries the token path.
     */
    private boolean isBuiltInTokenEndpoint(HttpServletRequest request) {
        return matchesBuiltInTokenEndpoint(request.getPathInfo())
                || matchesBuiltInTokenEndpoint(request.getRequestURI());
    }

    private boolean matchesBuiltInTokenEndpoint(String path) {
        return path != null && (BUILT_IN_TOKEN_ENDPOINT_PATH.equals(path) || path.endsWith(BUILT_IN_TOKEN_ENDPOINT_PATH));
    }
}
