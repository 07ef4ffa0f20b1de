/*
 * Reads and writes OAuth clients, approvals and sessions with SQL on the one injected connection;
 * every lookup and write turns an SQLException into a 500 server_error OAuthException. A client is
 * loaded by its identifier together with its scopes and each scope's roles. An approval is found
 * for a client and user, or inserted. A session stores tokens against an approval and is found
 * again by its authorization code or by an unexpired access or refresh token. isORDSAvailable
 * probes the client table, checkORDSAvailable turns a failed probe into a
 * ServiceUnavailableException, and the authorizing and revoking members throw
 * UnsupportedOperationException.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Keeps the clients, approvals and sessions of OAuth in the metadata schema, through the
 * {@code ords} connection: the tables USER_ORDS_CLIENTS (with their roles and the privileges they
 * ask of users), USER_ORDS_APPROVALS and USER_ORDS_SESSIONS of ORDS_METADATA. The authorization and
 * revocation endpoints, which the other members serve, are not part of this server.
 */
@Provides
public class OAuthProviderImpl implements OAuthProvider {
    /**
     * The state of an approval.
     */
    public enum Status {
        /**
         * Stored by name in the STATUS column and read back with valueOf, so a renamed constant no
         * longer matches rows already stored.
         */
        PENDING, APPROVED, DENIED
    }

    /**
     * The grant a client is registered for.
     */
    public enum AuthFlow {
        /**
         * Stored by name in AUTH_FLOW; getClientFromIdentifier reads it back with valueOf, which
         * throws IllegalArgumentException for any other text.
         */
        AUTH_CODE, CLIENT_CRED, IMPLICIT
    }

    /**
     * Every query runs on this one connection; each statement is closed after its call, but the
     * connection is not.
     */
    private final Connection conn;
    /**
     * Turns a principal into the text that createUserSession stores in a session's STATE column.
     */
    private final RoleBasedPrincipals principals;

    @Inject
    OAuthProviderImpl(@Named("ords") Connection conn, RoleBasedPrincipals principals) {
        this.conn = conn;
        this.principals = principals;
    }

    @Override
    public boolean isORDSAvailable() {
        // The 1 = 0 condition returns a single count row without reading any client. Only whether
        // the statement prepares and runs matters, and it fails if the table is missing or this
        // connection cannot see it.
        try (PreparedStatement stmt = conn.prepareStatement("select count(*) from ORDS_METADATA.USER_ORDS_CLIENTS where 1 = 0");
             ResultSet rs = stmt.executeQuery()) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void checkORDSAvailable() {
        // The probe runs again on every call; no result is cached.
        if (!isORDSAvailable()) {
            throw new ServiceUnavailableException();
        }
    }

    @Override
    public OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest request) {
        // Left joins keep a client that has no privileges, which then yields one row with null
        // privilege and role. A privilege with several roles yields one row per role. An unknown
        // identifier yields no rows, so the method returns null.
        try (PreparedStatement stmt = conn.prepareStatement("select c.ID, c.AUTH_FLOW, p.NAME privilege, r.NAME role"
                + " from ORDS_METADATA.USER_ORDS_CLIENTS c"
                + " left join ORDS_METADATA.USER_ORDS_CLIENT_PRIVILEGES cp on cp.CLIENT_ID = c.ID"
                + " left join ORDS_METADATA.USER_ORDS_PRIVILEGES p on p.ID = cp.PRIVILEGE_ID"
                + " left join ORDS_METADATA.USER_ORDS_PRIVILEGE_ROLES pr on pr.PRIVILEGE_ID = p.ID"
                + " left join ORDS_METADATA.USER_ORDS_ROLES r on r.ID = pr.ROLE_ID where c.CLIENT_ID = ?")) {
            stmt.setString(1, clientIdentifier);
            try (ResultSet rs = stmt.executeQuery()) {
                OAuthClient client = null;
                Map<String, Scope> scopes = new LinkedHashMap<>();
                while (rs.next()) {
                    if (client == null) {
                        // The client holds the map's live values view, so scopes added by later
                        // rows still show up in it.
                        client = new OAuthClient(rs.getBigDecimal("ID"), clientIdentifier, AuthFlow.valueOf(rs.getString("AUTH_FLOW")), scopes.values());
                    }
                    if (rs.getString("privilege") != null) {
                        // Example: rows (P1, R1), (P1, R2), (P2, null) give scope P1 with roles
                        // [R1, R2] and scope P2 with no roles, in the order they were first seen.
                        Scope scope = scopes.computeIfAbsent(rs.getString("privilege"), name -> new Scope(name, new ArrayList<>()));
                        if (rs.getString("role") != null) {
                            scope.roles.add(rs.getString("role"));
                        }
                    }
                }
                return client;
            }
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    @Override
    public OAuthApproval checkForExistingApproval(String userName, OAuthClient client) {
        // Ordering by ID descending puts the newest approval first; only that row is read.
        try (PreparedStatement stmt = conn.prepareStatement("select ID, STATUS from ORDS_METADATA.USER_ORDS_APPROVALS"
                + " where CLIENT_ID = ? and USER_NAME = ? order by ID desc")) {
            stmt.setBigDecimal(1, client.dbId);
            stmt.setString(2, userName);
            try (ResultSet rs = stmt.executeQuery()) {
                // With no approval row, the result is an OAuthApproval whose status and id are
                // null, not a null reference.
                return rs.next() ? new OAuthApproval(Status.valueOf(rs.getString("STATUS")), rs.getBigDecimal("ID"), userName, client.dbId)
                        : new OAuthApproval(null, null, userName, client.dbId);
            }
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * Without a user name, the approval is the state's: the user (or client) whose approval it is.
     */
    @Override
    public OAuthApproval createApproval(String userName, String state, OAuthClient client, Status status) {
        String user = userName == null ? state : userName;
        try (PreparedStatement stmt = conn.prepareStatement("insert into ORDS_METADATA.USER_ORDS_APPROVALS (CLIENT_ID, USER_NAME, STATUS)"
                + " values (?, ?, ?)", new String[] { "ID" })) {
            stmt.setBigDecimal(1, client.dbId);
            stmt.setString(2, user);
            stmt.setString(3, status.name());
            stmt.executeUpdate();
            return new OAuthApproval(status, generatedId(stmt), user, client.dbId);
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * A refresh or access token is found only while it lasts.
     */
    @Override
    public Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType tokenType) {
        // Any type but REFRESH maps to the access columns; for AUTH_CODE the column name is not
        // used at all.
        String column = tokenType == AccessTokens.TokenType.REFRESH ? "REFRESH" : "ACCESS";
        // An authorization code matches without any expiry check. A token matches only when its
        // expiry is null or later than the time bound as the second parameter.
        try (PreparedStatement stmt = conn.prepareStatement("select s.ID, s.STATE, s.REDIRECT_URI, a.ID APPROVAL_ID, a.STATUS, a.USER_NAME, a.CLIENT_ID"
                + " from ORDS_METADATA.USER_ORDS_SESSIONS s join ORDS_METADATA.USER_ORDS_APPROVALS a on a.ID = s.APPROVAL_ID"
                + (tokenType == AccessTokens.TokenType.AUTH_CODE ? " where s.AUTH_CODE = ?"
                        : " where s." + column + "_TOKEN = ? and (s." + column + "_EXPIRES is null or s." + column + "_EXPIRES > ?)"))) {
            stmt.setString(1, token);
            if (tokenType != AccessTokens.TokenType.AUTH_CODE) {
                // Now is taken from this server's clock, not from the database's.
                stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // A null token, or no matching unexpired session, gives null rather than an
                // exception.
                if (token == null || !rs.next()) {
                    return null;
                }
                // CLIENT_ID here is the approval's client key, the client's dbId as createApproval
                // stored it, not the client identifier text.
                return new Pair<>(new Session(rs.getBigDecimal("ID"), rs.getString("STATE"), rs.getString("REDIRECT_URI")),
                        new OAuthApproval(Status.valueOf(rs.getString("STATUS")), rs.getBigDecimal("APPROVAL_ID"), rs.getString("USER_NAME"),
                                rs.getBigDecimal("CLIENT_ID")));
            }
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    /**
     * The session keeps the principal as text, and the tokens with the times they expire.
     */
    @Override
    public BigDecimal createUserSession(OAuthApproval approval, AccessTokens accessTokens, RoleBasedPrincipal principal,
                                        OAuthClient client, String formFields) {
        // One time stamp serves both expiries, so both are counted from the same instant.
        long now = System.currentTimeMillis();
        Long refreshSeconds = accessTokens.refreshDurationInSeconds();
        try (PreparedStatement stmt = conn.prepareStatement("insert into ORDS_METADATA.USER_ORDS_SESSIONS (APPROVAL_ID, STATE,"
                + " ACCESS_TOKEN, REFRESH_TOKEN, ACCESS_EXPIRES, REFRESH_EXPIRES) values (?, ?, ?, ?, ?, ?)", new String[] { "ID" })) {
            stmt.setBigDecimal(1, approval.getId());
            // This text is what sessionAndApprovalByToken later returns as the Session's state.
            stmt.setString(2, principals.toString(principal));
            stmt.setString(3, accessTokens.accessToken());
            stmt.setString(4, accessTokens.refreshToken());
            // Example: an access duration of 3600 seconds with now at 1,000,000 ms gives an expiry
            // of 4,600,000 ms.
            stmt.setTimestamp(5, new Timestamp(now + accessTokens.accessDurationInSeconds() * 1000));
            // The refresh expiry is null when there is no refresh token or no refresh duration,
            // and sessionAndApprovalByToken treats a null expiry as never expiring.
            stmt.setTimestamp(6, accessTokens.refreshToken() == null || refreshSeconds == null ? null : new Timestamp(now + refreshSeconds * 1000));
            stmt.executeUpdate();
            return generatedId(stmt);
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    @Override
    public void deleteUserSession(BigDecimal id) {
        // Deleting an id that has no row changes nothing and raises no error.
        try (PreparedStatement stmt = conn.prepareStatement("delete from ORDS_METADATA.USER_ORDS_SESSIONS where ID = ?")) {
            stmt.setBigDecimal(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw OAuthException.serverError(e);
        }
    }

    @Override
    public BigDecimal checkForExistingPendingApproval(String state, String userName) {
        // This member and every one after it up to revokeToken throw at once, without touching the
        // connection.
        throw notServed();
    }

    @Override
    public void setBearerTokenAndRedirect(HttpServletRequest request, OAuthApproval oAuthApproval, OAuthClient client,
                                          RoleBasedPrincipal principal) {
        throw notServed();
    }

    @Override
    public RoleBasedPrincipal accessGranted(String oauth_session_id) {
        throw notServed();
    }

    @Override
    public BigDecimal createPendingApproval(String state, String clientIdentifier, BigDecimal fromCDBId) {
        throw notServed();
    }

    @Override
    public OAuthClient verifyAndGetClient(String clientIdentifier, String scope) {
        throw notServed();
    }

    @Override
    public OAuthClient getClientFromPending(BigDecimal id, String scope) {
        throw notServed();
    }

    @Override
    public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String userName, Status fromDbStatus,
                                               Status toDbStatus) {
        throw notServed();
    }

    @Override
    public void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String token,
                            OAuthTokenResetEndpoint.TokenHint tokenHint, OAuthTokenResetEndpoint.RevokePolicy revokePolicy) {
        throw notServed();
    }

    /**
     * Reads the first generated key, the ID column named when the statement was prepared; it must
     * be called after executeUpdate on that same statement.
     */
    private static BigDecimal generatedId(PreparedStatement stmt) throws SQLException {
        try (ResultSet keys = stmt.getGeneratedKeys()) {
            keys.next();
            return keys.getBigDecimal(1);
        }
    }

    /**
     * For the members of the authorization and revocation endpoints, which this server has not.
     */
    private static UnsupportedOperationException notServed() {
        // The exception is returned rather than thrown, so each caller writes throw notServed()
        // and the compiler sees that the method cannot complete normally.
        return new UnsupportedOperationException("No endpoint of this server authorizes or revokes OAuth tokens");
    }
}
