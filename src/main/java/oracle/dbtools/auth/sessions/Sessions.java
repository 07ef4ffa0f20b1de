package oracle.dbtools.auth.sessions;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Validates the session tokens of a request. A {@link SecurityToken.Kind#FIRST_PARTY} token is the
 * id of a session of the database's APEX applications, valid while the database lists it in
 * {@code APEX_WORKSPACE_SESSIONS}; its principal is named {@code APEX/<workspace id>/<user>}.
 */
@Provides
public class Sessions {
    @Inject
    public Sessions(Log log, @Optional Connection conn) {
        this.log = log;
        this.conn = conn;
    }

    /**
     * @param kind who issued the token
     *
     * @param token the token
     *
     * @return the session, or null if the token is not that of a valid session
     */
    public Session validate(SecurityToken.Kind kind, String token) {
        if (kind != SecurityToken.Kind.FIRST_PARTY || conn == null || token == null || !token.matches("\\d{1,38}")) {
            return null;
        }
        try (PreparedStatement query = conn.prepareStatement("select workspace_id, user_name from apex_workspace_sessions where apex_session_id = ?")) {
            query.setBigDecimal(1, new BigDecimal(token));
            try (ResultSet session = query.executeQuery()) {
                if (!session.next()) {
                    return null;
                }
                String name = "APEX/" + session.getBigDecimal(1).toPlainString() + "/" + session.getString(2);
                Principal principal = () -> name;

                return new Session(principal);
            }
        }
        catch (SQLException e) {
            log.fine(e);

            return null;
        }
    }

    private final Log log;
    private final Connection conn;
}
