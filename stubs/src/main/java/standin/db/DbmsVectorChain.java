// Part of the database stand-in (it stands in for the database package DBMS_VECTOR_CHAIN and the
// statement CREATE HYBRID VECTOR INDEX, with the view CTX_USER_INDEXES): CREATE_PREFERENCE(name,
// type, parameters) keeps a preference, its parameters as JSON text, in VECTOR_PREFERENCES, and
// DROP_PREFERENCE(name) drops it; CREATE HYBRID VECTOR INDEX <name> ON <table>(<column>)
// PARAMETERS('VECTORIZER <preference> ...') (in the nested class, the handler of that statement)
// records the index of a table of the current schema in CTX_USER_INDEXES, with the parameters of
// the preference it names, which may be dropped afterwards. Names are identifiers: a quoted one as
// written, another in upper case.
package standin.db;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

public final class DbmsVectorChain implements PackageHandler {

    @Override
    public String name() {
        return "DBMS_VECTOR_CHAIN";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement stmt = database.createStatement()) {
            stmt.execute("create table VECTOR_PREFERENCES (PRE_NAME varchar2(128) primary key, PRE_CLASS varchar2(30),"
                    + " PRE_PARAMETERS clob)");
            stmt.execute("create table CTX_USER_INDEXES (IDX_ID number generated always as identity, IDX_NAME varchar2(128),"
                    + " IDX_TABLE_OWNER varchar2(128), IDX_TABLE varchar2(128), IDX_TEXT_NAME varchar2(128),"
                    + " IDX_PARAMETERS clob, primary key (IDX_TABLE_OWNER, IDX_NAME))");
        }
    }

    @Override
    public void call(Call call) throws SQLException {
        for (Plsql.Invocation invocation : Plsql.calls(call.sql(), call)) {
            String preference = identifier(invocation.string("preference_name", 1));
            switch (invocation.procedure) {
            case "CREATE_PREFERENCE":
                StringWriter parameters = new StringWriter();
                OracleJsonGenerator gen = new OracleJsonFactory().createJsonTextGenerator(parameters);
                gen.write((OracleJsonValue) invocation.arg("params", 3));
                gen.close();
                String type = invocation.string("preference_type", 2);
                call.updateCount(update(call.database(), "insert into VECTOR_PREFERENCES values (?, ?, ?)", preference,
                        type.substring(type.lastIndexOf('.') + 1), parameters.toString()));
                break;
            case "DROP_PREFERENCE":
                if (update(call.database(), "delete from VECTOR_PREFERENCES where PRE_NAME = ?", preference) == 0) {
                    throw new SQLException("The preference " + preference + " does not exist", "72000", 20000);
                }
                break;
            default:
                throw call.unanswered();
            }
        }
    }

    private static int update(Connection database, String sql, Object... binds) throws SQLException {
        try (PreparedStatement stmt = database.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                stmt.setObject(i + 1, binds[i]);
            }
            return stmt.executeUpdate();
        }
    }

    /** An identifier, quoted or not, as a group of a pattern. */
    static final String NAME = "(\"(?:[^\"]|\"\")+\"|[A-Za-z][\\w$#]*)";

    /** The name an identifier stands for. */
    static String identifier(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"") : name.toUpperCase(Locale.ROOT);
    }

    /** CREATE HYBRID VECTOR INDEX name ON [schema.]table(column) PARAMETERS('VECTORIZER preference ...') */
    public static final class HybridIndex implements PackageHandler {

        private static final Pattern INDEX = Pattern.compile("\\s*CREATE\\s+HYBRID\\s+VECTOR\\s+INDEX\\s+" + NAME
                + "\\s+ON\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "\\s*\\(\\s*" + NAME + "\\s*\\)\\s*PARAMETERS\\s*\\(\\s*'"
                + "(?:[^']|'')*\\bVECTORIZER\\s+" + NAME + "(?:[^']|'')*'\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);

        @Override
        public String name() {
            return "CREATE HYBRID VECTOR INDEX";
        }

        @Override
        public void call(Call call) throws SQLException {
            Matcher index = INDEX.matcher(call.sql());
            if (!index.matches()) {
                throw call.unanswered();
            }
            Connection db = call.database();
            String owner = index.group(2) == null ? (String) ApexApplicationInstall.query(db, "select current_schema from dual", null)
                    : identifier(index.group(2));
            String table = identifier(index.group(3));
            ApexApplicationInstall.query(db, "select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = ? and TABLE_NAME = ?",
                    "ORA-00942: table or view does not exist: " + owner + "." + table, owner, table);
            String preference = identifier(index.group(5));
            Object parameters = ApexApplicationInstall.query(db, "select PRE_PARAMETERS from VECTOR_PREFERENCES where PRE_NAME = ?",
                    "The preference " + preference + " does not exist", preference);
            update(db, "insert into CTX_USER_INDEXES (IDX_NAME, IDX_TABLE_OWNER, IDX_TABLE, IDX_TEXT_NAME, IDX_PARAMETERS)"
                    + " values (?, ?, ?, ?, ?)", identifier(index.group(1)), owner, table, identifier(index.group(4)),
                    Call.convert(parameters, String.class));
            call.updateCount(0);
        }
    }
}
