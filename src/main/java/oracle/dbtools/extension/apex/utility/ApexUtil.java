package oracle.dbtools.extension.apex.utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;

/**
 * Facts about the database's APEX.
 */
public final class ApexUtil {
    private ApexUtil() {
    }

    /**
     * @return the installed APEX release, such as {@code 26.1.0}
     *
     * @throws AppNotInstalledException if the database has none
     */
    public static String getApexVersion(Connection conn) throws AppNotInstalledException {
        try (PreparedStatement query = conn.prepareStatement("select version_no from apex_release"); ResultSet release = query.executeQuery()) {
            if (release.next()) {
                return release.getString(1);
            }
            throw new AppNotInstalledException("apex_release has no row", null);
        }
        catch (SQLException e) {
            throw new AppNotInstalledException(e.getMessage(), e);
        }
    }
}
