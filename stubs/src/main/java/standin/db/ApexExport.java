// Part of the database stand-in (it stands in for the database's APEX package APEX_EXPORT):
// GET_APPLICATION writes the export of an application of the tables that ApexApplicationInstall
// keeps, as the collection APEX_T_EXPORT_FILES of (name, contents) records. Type SQL is a script
// of APEX_APPLICATION_INSTALL calls that makes the application again; type APEXLANG its APEXlang
// source. Split, it is one file for the application and one a page; p_components (PAGE:<n>, ...)
// exports only those pages; p_with_date adds the time of the export.
package standin.db;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public final class ApexExport implements PackageHandler {

    @Override
    public String name() {
        return "APEX_EXPORT";
    }

    @Override
    public void call(Call call) throws SQLException {
        for (Plsql.Invocation invocation : Plsql.calls(call.sql(), call)) {
            if (!invocation.procedure.equals("GET_APPLICATION")) {
                throw call.unanswered();
            }
            call.out(1, getApplication(call.database(), invocation));
        }
    }

    private static Array getApplication(Connection db, Plsql.Invocation invocation) throws SQLException {
        BigDecimal id = ApexApplicationInstall.number(invocation.arg("application_id", 1));
        String type = String.valueOf(invocation.string("type", 2)).toUpperCase(Locale.ROOT);
        boolean sql = type.equals("SQL");
        boolean split = "Y".equals(invocation.string("split", 3));
        // Only SQL and APEXLANG are accepted here, but APEX_EXPORT takes other types as well, such
        // as READABLE_YAML and EMBEDDED_CODE, which this stub rejects.
        if (!sql && !type.equals("APEXLANG")) {
            throw ApexApplicationInstall.error("Export type " + type + " is not one of SQL and APEXLANG");
        }
        List<String> components = new ArrayList<>();
        if (invocation.arg("components", 0) != null) {
            for (Object component : (Object[]) ((Array) invocation.arg("components", 0)).getArray()) {
                components.add(component.toString().toUpperCase(Locale.ROOT));
            }
        }
        String prefix = "Y".equals(invocation.string("with_date", 4)) ? comment(sql) + " exported " + Instant.now() + "\n" : "";
        List<Object> files = new ArrayList<>();
        String application;
        try (PreparedStatement query = db.prepareStatement("select APPLICATION_NAME, ALIAS, BUILD_STATUS, OWNER from APEX_APPLICATIONS"
                + " where APPLICATION_ID = ?")) {
            query.setBigDecimal(1, id);
            try (ResultSet row = query.executeQuery()) {
                if (!row.next()) {
                    throw ApexApplicationInstall.error("Application " + id + " is not known");
                }
                // The export holds only the application's name, alias, build status and schema,
                // and later each page's number and name, whereas APEX_EXPORT writes every
                // component of the application with all its attributes.
                application = sql ? "  apex_application_install.create_application(p_name => " + literal(row.getString(1))
                        + ", p_alias => " + literal(row.getString(2)) + ", p_build_status => " + literal(row.getString(3))
                        + ", p_schema => " + literal(row.getString(4)) + ");\n"
                        : "application: " + row.getString(1) + "\nalias: " + row.getString(2) + "\nbuildStatus: "
                        + row.getString(3) + "\nparsingSchema: " + row.getString(4) + "\n";
            }
        }
        String base = "f" + id.toPlainString();
        String extension = sql ? ".sql" : ".apex";
        StringBuilder whole = new StringBuilder(prefix).append(components.isEmpty() ? application : "");
        if (split && components.isEmpty()) {
            files.add(file(db, base + "/application/create_application" + extension, prefix + block(sql, application)));
        }
        try (PreparedStatement query = db.prepareStatement("select PAGE_ID, PAGE_NAME from APEX_APPLICATION_PAGES where APPLICATION_ID = ?"
                + " order by PAGE_ID")) {
            query.setBigDecimal(1, id);
            try (ResultSet row = query.executeQuery()) {
                while (row.next()) {
                    if (!components.isEmpty() && !components.contains("PAGE:" + row.getInt(1))) {
                        continue;
                    }
                    String page = sql ? "  apex_application_install.create_page(p_page_id => " + row.getInt(1) + ", p_name => "
                            + literal(row.getString(2)) + ");\n" : "page " + row.getInt(1) + ": " + row.getString(2) + "\n";
                    whole.append(page);
                    if (split) {
                        files.add(file(db, String.format("%s/application/pages/page_%05d%s", base, row.getInt(1), extension),
                                prefix + block(sql, page)));
                    }
                }
            }
        }
        if (!split) {
            files.add(file(db, base + extension, block(sql, whole.toString())));
        }
        return new ARRAY(new ArrayDescriptor("APEX_T_EXPORT_FILES"), files.toArray());
    }

    private static String comment(boolean sql) {
        return sql ? "--" : "#";
    }

    private static String block(boolean sql, String calls) {
        return sql ? "begin\n" + calls + "end;\n/\n" : calls;
    }

    private static STRUCT file(Connection db, String name, String contents) throws SQLException {
        Clob clob = db.createClob();
        clob.setString(1, contents);
        return new STRUCT(new StructDescriptor("APEX_T_EXPORT_FILE"), Arrays.asList(name, clob).toArray());
    }

    private static String literal(String value) {
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }
}
