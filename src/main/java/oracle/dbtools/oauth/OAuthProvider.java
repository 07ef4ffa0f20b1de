/*
 * Declares the operations the OAuth code uses on stored OAuth state. These cover checking ORDS
 * availability, looking up and verifying clients, creating, updating and checking approvals and
 * pending approvals, creating and deleting user sessions, resolving a token to its session and
 * approval, and revoking tokens. OAuthClientAuthenticator calls checkORDSAvailable before it
 * verifies credentials. OAuthTokenEndpoint resolves clients, approvals and sessions through this
 * interface.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Pair;

public interface OAuthProvider {
    boolean isORDSAvailable();
    void checkORDSAvailable();
    BigDecimal checkForExistingPendingApproval(String state, String userName);
    OAuthApproval createApproval(String userName, String state, OAuthClient client, OAuthProviderImpl.Status status);
    OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest request);
    /**
     * OAuthTokenEndpoint reads the status of the result without a null check and treats a null
     * status as meaning no approval exists yet.
     */
    OAuthApproval checkForExistingApproval(String userName, OAuthClient client);
    /**
     * OAuthTokenEndpoint treats a null pair, or a pair whose approval is null, as an invalid
     * grant.
     */
    Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType tokenType);
    /**
     * OAuthTokenEndpoint passes null for formFields and only logs the returned session id.
     */
    BigDecimal createUserSession(OAuthApproval approval, AccessTokens accessTokens, RoleBasedPrincipal principal,
                                 OAuthClient client, String formFields);
    void setBearerTokenAndRedirect(HttpServletRequest request, OAuthApproval oAuthApproval, OAuthClient client,
                                   RoleBasedPrincipal principal);
    RoleBasedPrincipal accessGranted(String oauth_session_id);
    void deleteUserSession(BigDecimal id);
    BigDecimal createPendingApproval(String state, String clientIdentifier, BigDecimal fromCDBId);
    OAuthClient verifyAndGetClient(String clientIdentifier, String scope);
    OAuthClient getClientFromPending(BigDecimal id, String scope);
    OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String userName,
                                        OAuthProviderImpl.Status fromDbStatus,
                                        OAuthProviderImpl.Status toDbStatus);
    void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String token,
                     OAuthTokenResetEndpoint.TokenHint tokenHint,
                     OAuthTokenResetEndpoint.RevokePolicy revokePolicy);
}
