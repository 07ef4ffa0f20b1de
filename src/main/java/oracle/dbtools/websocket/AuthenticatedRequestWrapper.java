/*
 * Checks a bearer token from the request's authToken parameter with a PL/SQL call and wraps the
 * request so getRemoteUser and getUserPrincipal report the token's subject. Every outcome returns
 * a wrapper; a null remote user marks a request with no token or one that failed a check.
 */
package oracle.dbtools.websocket;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import java.security.Principal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.plugin.api.logging.Log;

class AuthenticatedRequestWrapper extends HttpServletRequestWrapper {

    private final String remoteUser;
    private final Principal userPrincipal;

    private AuthenticatedRequestWrapper(HttpServletRequest req, String remoteUser) {
        super(req);
        this.remoteUser = remoteUser;
        // The principal's name is the remote user itself; with no user both accessors return null.
        this.userPrincipal = remoteUser == null ? null : () -> remoteUser;
    }

    @Override
    public String getRemoteUser() {
        return remoteUser;
    }

    @Override
    public Principal getUserPrincipal() {
        return userPrincipal;
    }

    private static final String ALLOWED_SCOPE = "baas-snapshot";

    /**
     * Uses the caller's connection without closing it. SQL, JSON, missing-field and wrong-type
     * failures are logged as warnings and give an unauthenticated wrapper instead of an exception.
     */
    public static AuthenticatedRequestWrapper validateRequest(Connection conn, Log log, HttpServletRequest req) {
        String accessToken = req.getParameter("authToken");
        if(accessToken == null) {
            return new AuthenticatedRequestWrapper(req, null);
        }

        StringBuilder plsqlBlock = new StringBuilder();
        plsqlBlock.append(" declare ");
        plsqlBlock.append("   auth    json_object_t; ");
        plsqlBlock.append("   result  pls_integer; ");
        plsqlBlock.append("   auth_t  clob := NULL; ");
        plsqlBlock.append(" begin ");
        // The first bind receives the token with a Bearer prefix; the auth object, as a CLOB when
        // present, and the numeric result come back through the second and third binds.
        plsqlBlock.append("   result := OBAAS.IS_VALID_CLIENT_REQUEST(?, NULL, auth); ");
        plsqlBlock.append("   if (auth is not null) then ");
        plsqlBlock.append("       auth_t := auth.to_Clob;");
        plsqlBlock.append("   end if; ");
        plsqlBlock.append("   ? := auth_t; ");
        plsqlBlock.append("   ? := result; ");
        plsqlBlock.append(" end; ");

        try (CallableStatement statement = conn.prepareCall(plsqlBlock.toString())) {
            statement.setString(1, "Bearer " + accessToken);
            statement.registerOutParameter(2, java.sql.Types.CLOB);
            statement.registerOutParameter(3, java.sql.Types.INTEGER);
            
            statement.execute();

            // getInt gives 0 for a SQL NULL, so a missing result is rejected like any status other
            // than 200.
            Integer status = statement.getInt(3);

            if (status != 200) {
                throw new SQLException("Error: Invalid token provided");
            }
            
            Clob authClob = statement.getClob(2);
            if (authClob == null) {
                throw new SQLException("Error: Invalid token provided");
            }
            // The parsed object needs an auth member whose scope equals ALLOWED_SCOPE exactly; its
            // sub becomes the remote user, and a missing member throws NullPointerException,
            // caught below.
            JsonObject authObject;
            try (JsonReader jsonReader = Json.createReader(authClob.getCharacterStream())) {
                authObject = jsonReader.readObject();
            } finally {
                authClob.free();
            }

            //authz
            if(!authObject.getJsonObject("auth").getString("scope").equals(ALLOWED_SCOPE)) {
                throw new SQLException("Error: Invalid token provided");
            }

            return new AuthenticatedRequestWrapper(req, authObject.getJsonObject("auth").getString("sub"));
        }catch (SQLException | JsonException | NullPointerException | ClassCastException e) {
            log.warning(e.getMessage());
        }

        return new AuthenticatedRequestWrapper(req, null);
    }
}
