// Part of the database stand-in (it stands in for the database's APEX and its package
// APEX_APPLICATION_INSTALL): keeps the workspaces, their schemas and sessions, and the
// applications with their pages in H2 tables named as APEX's views (APEX_RELEASE,
// APEX_WORKSPACES, APEX_WORKSPACE_SCHEMAS, APEX_WORKSPACE_SESSIONS, APEX_APPLICATIONS,
// APEX_APPLICATION_PAGES), which a seed script fills. A block's calls run one by one: the SET_*
// procedures keep what the next install overrides in the session (SET_WORKSPACE, also of
// APEX_UTIL, SET_WORKSPACE_ID, SET_APPLICATION_ID, SET_APPLICATION_NAME, SET_APPLICATION_ALIAS,
// SET_SCHEMA, SET_BUILD_STATUS, SET_SUBSCRIPTION_MODE); CREATE_APPLICATION and CREATE_PAGE make
// an application in the session's workspace; INSTALL runs an application export (the calls of an
// export file, or of the .sql files of a zip archive, in name order); REMOVE_APPLICATION deletes
// one.
package standin.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ApexApplicationInstall implements PackageHandler {

    @Override
    public String name() {
        return "APEX_APPLICATION_INSTALL";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement statement = database.createStatement()) {
            // APEX_RELEASE has only the VERSION_NO column here, and all six are plain H2 tables
            // that the seed script fills, whereas APEX provides them as views of its own metadata.
            statement.execute("create table APEX_RELEASE (VERSION_NO varchar2(30))");
            statement.execute("create table APEX_WORKSPACES (WORKSPACE_ID number primary key, WORKSPACE varchar2(255) unique)");
            statement.execute("create table APEX_WORKSPACE_SCHEMAS (WORKSPACE_ID number, WORKSPACE_NAME varchar2(255), SCHEMA varchar2(128))");
            statement.execute("create table APEX_WORKSPACE_SESSIONS (APEX_SESSION_ID number primary key, WORKSPACE_ID number,"
                    + " USER_NAME varchar2(255))");
            statement.execute("create table APEX_APPLICATIONS (APPLICATION_ID number primary key, WORKSPACE_ID number,"
                    + " WORKSPACE varchar2(255), APPLICATION_NAME varchar2(255), ALIAS varchar2(255), OWNER varchar2(128),"
                    + " BUILD_STATUS varchar2(30), SUBSCRIPTION_MODE number, PAGES number, LAST_UPDATED_ON timestamp)");
            statement.execute("create table APEX_APPLICATION_PAGES (APPLICATION_ID number, PAGE_ID number, PAGE_NAME varchar2(255),"
                    + " primary key (APPLICATION_ID, PAGE_ID))");
        }
    }

    @Override
    public void call(Call call) throws SQLException {
        run(call.sql(), call);
    }

    private static void run(String block, Call call) throws SQLException {
        Connection db = call.database();
        for (Plsql.Invocation invocation : Plsql.calls(block, call)) {
            switch (invocation.procedure) {
            case "SET_WORKSPACE":
                set(db, "WORKSPACE_ID", workspaceId(db, invocation.string("workspace", 1)));
                break;
            case "SET_WORKSPACE_ID":
                BigDecimal id = number(invocation.arg("workspace_id", 1));
                query(db, "select WORKSPACE_ID from APEX_WORKSPACES where WORKSPACE_ID = ?", "ORA-20987: APEX - Workspace " + id
                        + " is not known", id);
                set(db, "WORKSPACE_ID", id);
                break;
            case "SET_APPLICATION_ID":
                set(db, "APPLICATION_ID", number(invocation.arg("application_id", 1)));
                break;
            case "SET_APPLICATION_NAME":
                set(db, "NAME", invocation.string("application_name", 1));
                break;
            case "SET_APPLICATION_ALIAS":
                set(db, "ALIAS", invocation.string("application_alias", 1));
                break;
            case "SET_SCHEMA":
                set(db, "SCHEMA", invocation.string("schema", 1));
                break;
            case "SET_BUILD_STATUS":
                set(db, "BUILD_STATUS", invocation.string("build_status", 1));
                break;
            case "SET_SUBSCRIPTION_MODE":
                BigDecimal mode = number(invocation.arg("mode", 1));
                if (mode == null || mode.intValue() < 1 || mode.intValue() > 4) {
                    throw error("Subscription mode " + mode + " is not one of 1 to 4");
                }
                set(db, "SUBSCRIPTION_MODE", mode);
                break;
            case "CREATE_APPLICATION":
                createApplication(db, invocation);
                break;
            case "CREATE_PAGE":
                createPage(db, invocation);
                break;
            case "INSTALL":
                install(invocation, call);
                break;
            case "REMOVE_APPLICATION":
                removeApplication(db, number(invocation.arg("application_id", 1)));
                break;
            default:
                // Procedures of the real package that are not listed above, such as CLEAR_ALL, are
                // not handled by this stub.
                throw call.unanswered();
            }
        }
    }

    /** Makes (or replaces) the application, with the session's values over the call's. */
    private static void createApplication(Connection db, Plsql.Invocation invocation) throws SQLException {
        BigDecimal workspace = number(get(db, "WORKSPACE_ID"));
        if (workspace == null) {
            throw error("No workspace is set for the install");
        }
        String schema = or(get(db, "SCHEMA"), invocation.string("schema", 4));
        if (schema == null) {
            schema = (String) query(db, "select min(SCHEMA) from APEX_WORKSPACE_SCHEMAS where WORKSPACE_ID = ?", null, workspace);
        }
        query(db, "select SCHEMA from APEX_WORKSPACE_SCHEMAS where WORKSPACE_ID = ? and SCHEMA = ?",
                "ORA-20987: APEX - Schema " + schema + " is not assigned to workspace " + workspace, workspace, upper(schema));
        BigDecimal id = number(get(db, "APPLICATION_ID"));
        if (id == null) {
            id = number(query(db, "select coalesce(max(APPLICATION_ID), 99) + 1 from APEX_APPLICATIONS", null));
        }
        Object owner = query(db, "select WORKSPACE_ID from APEX_APPLICATIONS where APPLICATION_ID = ?", null, id);
        if (owner != null && number(owner).compareTo(workspace) != 0) {
            throw error("Application " + id + " belongs to another workspace");
        }
        removeApplication(db, owner == null ? null : id);
        try (PreparedStatement insert = db.prepareStatement("insert into APEX_APPLICATIONS (APPLICATION_ID, WORKSPACE_ID, WORKSPACE,"
                + " APPLICATION_NAME, ALIAS, OWNER, BUILD_STATUS, SUBSCRIPTION_MODE, PAGES, LAST_UPDATED_ON) select ?, WORKSPACE_ID,"
                + " WORKSPACE, ?, ?, ?, ?, ?, 0, current_timestamp from APEX_WORKSPACES where WORKSPACE_ID = ?")) {
            insert.setBigDecimal(1, id);
            insert.setString(2, or(get(db, "NAME"), invocation.string("name", 1)));
            insert.setString(3, upper(or(get(db, "ALIAS"), invocation.string("alias", 2))));
            insert.setString(4, upper(schema));
            insert.setString(5, or(or(get(db, "BUILD_STATUS"), invocation.string("build_status", 3)), "RUN_AND_BUILD"));
            insert.setBigDecimal(6, number(get(db, "SUBSCRIPTION_MODE")));
            insert.setBigDecimal(7, workspace);
            insert.executeUpdate();
        }
        set(db, "CURRENT_APPLICATION", id);
    }

    private static void createPage(Connection db, Plsql.Invocation invocation) throws SQLException {
        BigDecimal application = number(get(db, "CURRENT_APPLICATION"));
        application = application != null ? application : number(get(db, "APPLICATION_ID"));
        query(db, "select APPLICATION_ID from APEX_APPLICATIONS where APPLICATION_ID = ?",
                "ORA-20987: APEX - No application to create page " + invocation.arg("page_id", 1) + " in", application);
        try (PreparedStatement delete = db.prepareStatement("delete from APEX_APPLICATION_PAGES where APPLICATION_ID = ? and PAGE_ID = ?");
                PreparedStatement insert = db.prepareStatement("insert into APEX_APPLICATION_PAGES values (?, ?, ?)");
                PreparedStatement count = db.prepareStatement("update APEX_APPLICATIONS set PAGES = (select count(*) from"
                        + " APEX_APPLICATION_PAGES p where p.APPLICATION_ID = ?) where APPLICATION_ID = ?")) {
            delete.setBigDecimal(1, application);
            delete.setBigDecimal(2, number(invocation.arg("page_id", 1)));
            delete.executeUpdate();
            insert.setBigDecimal(1, application);
            insert.setBigDecimal(2, number(invocation.arg("page_id", 1)));
            insert.setString(3, invocation.string("name", 2));
            insert.executeUpdate();
            count.setBigDecimal(1, application);
            count.setBigDecimal(2, application);
            count.executeUpdate();
        }
    }

    /** Runs an export: the calls of its SQL text, or of the .sql files of the zip archive p_zip. */
    private static void install(Plsql.Invocation invocation, Call call) throws SQLException {
        Object zip = invocation.arg("zip", 2);
        if (zip == null) {
            run(text(invocation.arg("source", 1)), call);
            return;
        }
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream((byte[]) Call.convert(zip, byte[].class)))) {
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                if (entry.getName().endsWith(".sql")) {
                    files.put(entry.getName(), new String(entries.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw error("The archive cannot be read: " + e.getMessage());
        }
        if (files.isEmpty()) {
            throw error("The archive holds no application export");
        }
        for (String file : files.values()) {
            run(file, call);
        }
    }

    private static void removeApplication(Connection db, BigDecimal application) throws SQLException {
        if (application == null) {
            return;
        }
        BigDecimal workspace = number(get(db, "WORKSPACE_ID"));
        try (PreparedStatement pages = db.prepareStatement("delete from APEX_APPLICATION_PAGES where APPLICATION_ID = ?");
                PreparedStatement app = db.prepareStatement("delete from APEX_APPLICATIONS where APPLICATION_ID = ? and WORKSPACE_ID = ?")) {
            app.setBigDecimal(1, application);
            app.setBigDecimal(2, workspace);
            if (app.executeUpdate() == 0) {
                throw error("Application " + application + " is not in workspace " + workspace);
            }
            pages.setBigDecimal(1, application);
            pages.executeUpdate();
        }
    }

    static BigDecimal workspaceId(Connection db, String workspace) throws SQLException {
        return number(query(db, "select WORKSPACE_ID from APEX_WORKSPACES where WORKSPACE = upper(?)",
                "ORA-20987: APEX - Workspace " + workspace + " is not known", workspace));
    }

    /** The first column of the query's first row; if none, an error with the message, or null. */
    static Object query(Connection db, String sql, String missing, Object... binds) throws SQLException {
        try (PreparedStatement query = db.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                query.setObject(i + 1, binds[i]);
            }
            try (ResultSet row = query.executeQuery()) {
                if (row.next() && row.getObject(1) != null) {
                    return row.getObject(1);
                }
                if (missing != null) {
                    throw new SQLException(missing, "72000", 20987);
                }
                return null;
            }
        }
    }

    /** Keeps a value of the install in the session (H2 session variable @APEX_INSTALL_<name>). */
    private static void set(Connection db, String name, Object value) throws SQLException {
        try (PreparedStatement set = db.prepareStatement("set @APEX_INSTALL_" + name + " = ?")) {
            set.setObject(1, value);
            set.execute();
        }
    }

    static Object get(Connection db, String name) throws SQLException {
        try (Statement get = db.createStatement(); ResultSet value = get.executeQuery("select @APEX_INSTALL_" + name)) {
            value.next();
            return value.getObject(1);
        }
    }

    static BigDecimal number(Object value) throws SQLException {
        return value == null ? null : new BigDecimal(value.toString());
    }

    private static String text(Object value) throws SQLException {
        return new String((byte[]) Call.convert(value, byte[].class), StandardCharsets.UTF_8);
    }

    private static String or(Object value, String otherwise) {
        return value == null ? otherwise : value.toString();
    }

    private static String upper(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    static SQLException error(String message) {
        return new SQLException("ORA-20987: APEX - " + message, "72000", 20987);
    }
}
