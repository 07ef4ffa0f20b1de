// Part of the database stand-in (it stands in for the database package OBAAS of the
// backend-as-a-service schema): keeps the projects in the table OBAAS_PROJECTS, which a seed
// script fills, and answers the package's procedures that the code calls.
package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Obaas implements PackageHandler {

    @Override
    public String name() {
        return "OBAAS";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement statement = database.createStatement()) {
            statement.execute("create table OBAAS_PROJECTS (PROJECT_ID varchar2(128) primary key)");
        }
    }

    @Override
    public void call(Call call) throws SQLException {
        switch (call.procedure()) {
        case "OBAAS_CHECK_ACCESS":
            checkAccess(call);
            break;
        default:
            throw call.unanswered();
        }
    }

    /**
     * OBAAS_CHECK_ACCESS(project_id IN, status OUT): 200 and the project made the session's
     * (BAAS_PROJECT_CTX.project_id, kept in the session variable @BAAS_PROJECT_ID), or 404.
     */
    private static void checkAccess(Call call) throws SQLException {
        String projectId = call.string(1);
        try (PreparedStatement query = call.database().prepareStatement("select 1 from OBAAS_PROJECTS where PROJECT_ID = ?")) {
            query.setString(1, projectId);
            try (ResultSet found = query.executeQuery()) {
                if (!found.next()) {
                    call.out(2, 404);
                    return;
                }
            }
        }
        try (PreparedStatement context = call.database().prepareStatement("set @BAAS_PROJECT_ID = ?")) {
            context.setString(1, projectId);
            context.execute();
        }
        call.out(2, 200);
    }
}
