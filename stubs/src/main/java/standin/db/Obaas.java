// Part of the database stand-in (it stands in for the database package OBAAS of the
// backend-as-a-service schema): keeps the projects in the table OBAAS_PROJECTS, which a seed
// script fills, the projects' users (with their SRP key and verifier) in OBAAS_USERS and their
// one-time codes in OBAAS_CODES, and answers the package's procedures that the code calls. The
// binds are read by their position in the code's blocks.
package standin.db;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

public final class Obaas implements PackageHandler {

    @Override
    public String name() {
        return "OBAAS";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement statement = database.createStatement()) {
            statement.execute("create table OBAAS_PROJECTS (PROJECT_ID varchar2(128) primary key)");
            statement.execute("create table OBAAS_USERS (PROJECT_ID varchar2(128), EMAIL varchar2(320),"
                    + " FIRST_NAME varchar2(200), LAST_NAME varchar2(200), PASSWORD_HASH varbinary(32),"
                    + " VERIFIED number(1) default 0, SRP_N varchar2(4000), SRP_G varchar2(4000),"
                    + " SRP_K varchar2(4000), SRP_V varchar2(4000), SRP_S varchar2(4000), primary key (PROJECT_ID, EMAIL))");
            statement.execute("create table OBAAS_CODES (PROJECT_ID varchar2(128), EMAIL varchar2(320),"
                    + " REQTYPE varchar2(30), CODE varchar2(64), primary key (PROJECT_ID, EMAIL, REQTYPE))");
        }
    }

    @Override
    public void call(Call call) throws SQLException {
        switch (call.procedure()) {
        case "OBAAS_CHECK_ACCESS":
            checkAccess(call);
            break;
        case "OBAAS_AUTH_ADD_USER":
            addUser(call);
            break;
        case "OBAAS_SRP_GETKEY":
            srpKey(call);
            break;
        case "OBAAS_SRP_CHANGEPWD":
            srpChangePassword(call);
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

    /**
     * OBAAS_AUTH_ADD_USER(project_id, doc_data, p_response, status): binds 1 the user (JSON BLOB:
     * first_name, last_name, email, password, and the SRP n, g, k, verifier v and salt s), 2 the
     * project; OUT 3 status (200, 400 bad document, 409 the email is taken), 4 the response JSON.
     */
    private static void addUser(Call call) throws SQLException {
        JsonObject user;
        try {
            user = Json.createReader(new ByteArrayInputStream(call.bytes(1))).readObject();
        } catch (JsonException e) {
            answer(call, 3, 400, 4, error("Invalid user document"));
            return;
        }
        String projectId = call.string(2);
        if (user(call, projectId, user.getString("email", "")) != null) {
            answer(call, 3, 409, 4, error("User already exists"));
            return;
        }
        try (PreparedStatement insert = call.database().prepareStatement("insert into OBAAS_USERS (PROJECT_ID, EMAIL,"
                + " FIRST_NAME, LAST_NAME, PASSWORD_HASH, SRP_N, SRP_G, SRP_K, SRP_V, SRP_S)"
                + " values (?, ?, ?, ?, hash('SHA-256', ?), ?, ?, ?, ?, ?)")) {
            insert.setString(1, projectId);
            int i = 2;
            for (String key : new String[] {"email", "first_name", "last_name", "password", "n", "g", "k", "v", "s"}) {
                insert.setString(i++, user.containsKey(key) ? text(user, key) : null);
            }
            insert.executeUpdate();
        }
        answer(call, 3, 200, 4, Json.createObjectBuilder().add("email", text(user, "email"))
                .add("first_name", text(user, "first_name")).add("last_name", text(user, "last_name")).build().toString());
    }

    /**
     * OBAAS_SRP_GETKEY(project_id, email, p_response, status): binds 1 the email, 2 the project;
     * OUT 3 the user's SRP n, k, g as JSON, 4 status (200, or 404 no such user).
     */
    private static void srpKey(Call call) throws SQLException {
        String[] user = user(call, call.string(2), call.string(1));
        if (user == null) {
            answer(call, 4, 404, 3, error("User not found"));
            return;
        }
        answer(call, 4, 200, 3, Json.createObjectBuilder().add("n", user[0]).add("k", user[2]).add("g", user[1]).build().toString());
    }

    /**
     * OBAAS_SRP_CHANGEPWD(project_id, email, code, salt, verifier, p_response, status): binds 1
     * the email, 2 the project, 3 the salt, 4 the verifier, 5 the user's resetpwd code; OUT 6 the
     * response JSON, 7 status (200, or 400 for a code that was not given out). Uses the code up.
     */
    private static void srpChangePassword(Call call) throws SQLException {
        String projectId = call.string(2);
        String email = call.string(1);
        if (!useCode(call, projectId, email, "resetpwd", call.string(5))) {
            answer(call, 7, 400, 6, error("invalid code"));
            return;
        }
        try (PreparedStatement update = call.database().prepareStatement(
                "update OBAAS_USERS set SRP_S = ?, SRP_V = ? where PROJECT_ID = ? and EMAIL = ?")) {
            update.setString(1, call.string(3));
            update.setString(2, call.string(4));
            update.setString(3, projectId);
            update.setString(4, email);
            update.executeUpdate();
        }
        answer(call, 7, 200, 6, Json.createObjectBuilder().add("success", true).build().toString());
    }

    /** The user's SRP n, g and k; null if the project has no user of that email. */
    private static String[] user(Call call, String projectId, String email) throws SQLException {
        try (PreparedStatement query = call.database().prepareStatement(
                "select SRP_N, SRP_G, SRP_K from OBAAS_USERS where PROJECT_ID = ? and EMAIL = ?")) {
            query.setString(1, projectId);
            query.setString(2, email);
            try (ResultSet found = query.executeQuery()) {
                return found.next() ? new String[] {found.getString(1), found.getString(2), found.getString(3)} : null;
            }
        }
    }

    /**
     * Whether the code is the one given out to the user for the request type; if so, it is used
     * up.
     */
    private static boolean useCode(Call call, String projectId, String email, String reqtype, String code) throws SQLException {
        try (PreparedStatement delete = call.database().prepareStatement(
                "delete from OBAAS_CODES where PROJECT_ID = ? and EMAIL = ? and REQTYPE = ? and CODE = ?")) {
            delete.setString(1, projectId);
            delete.setString(2, email);
            delete.setString(3, reqtype);
            delete.setString(4, code);
            return delete.executeUpdate() == 1;
        }
    }

    /** A JSON member as text, whether the document gave it as a string or a number. */
    private static String text(JsonObject json, String key) {
        return json.get(key) instanceof JsonString ? json.getString(key) : String.valueOf(json.get(key));
    }

    private static String error(String message) {
        return Json.createObjectBuilder().add("error", message).build().toString();
    }

    private static void answer(Call call, int statusAt, int status, int responseAt, String response) {
        call.out(statusAt, status);
        call.out(responseAt, response);
    }
}
