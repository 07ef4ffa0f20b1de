// Part of the database stand-in (it stands in for the database package OAUTH of the metadata
// schema ORDS_METADATA): VERIFY_CLIENT checks a client's identifier and secret against the table
// ORDS_METADATA.USER_ORDS_CLIENTS (made by the seed script standin/db/ords_metadata.sql, which
// holds the SHA-256 hash of each secret).
package standin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class OAuth implements PackageHandler {

    @Override
    public String name() {
        return "OAUTH";
    }

    @Override
    public void call(Call call) throws SQLException {
        if (!call.procedure().equals("VERIFY_CLIENT")) {
            throw call.unanswered();
        }
        verifyClient(call);
    }

    /**
     * ? := VERIFY_CLIENT(p_client_identifier => ?, p_client_secret => ?): a cursor of the client's
     * role names (column NAME), or null when the identifier or the secret is wrong.
     */
    private static void verifyClient(Call call) throws SQLException {
        try (PreparedStatement client = call.database().prepareStatement("select ID from ORDS_METADATA.USER_ORDS_CLIENTS"
                + " where CLIENT_ID = ? and SECRET_HASH = HASH('SHA-256', cast(? as varchar))")) {
            client.setString(1, call.string(2));
            client.setString(2, call.string(3));
            try (ResultSet found = client.executeQuery()) {
                if (!found.next()) {
                    call.out(1, null);
                    return;
                }
                PreparedStatement roles = call.database().prepareStatement("select r.NAME from ORDS_METADATA.USER_ORDS_CLIENT_ROLES cr"
                        + " join ORDS_METADATA.USER_ORDS_ROLES r on r.ID = cr.ROLE_ID where cr.CLIENT_ID = ? order by r.NAME");
                roles.setBigDecimal(1, found.getBigDecimal(1));
                call.out(1, roles.executeQuery());
            }
        }
    }
}
