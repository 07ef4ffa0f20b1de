// Part of the database stand-in (it stands in for the database package DBMS_SODA and the catalog
// view USER_SODA_COLLECTIONS): create_collection(name, descriptor) and drop_collection(name)
// create and drop a collection's table and keep its catalog row. The descriptor (JSON) names the
// schema (schemaName), the table (tableName, else the collection's name) and the columns
// (keyColumn, contentColumn, creationTimeColumn, lastModifiedColumn, versionColumn: {"name": ...});
// "native": true makes a JSON collection table, whose key column, hidden, is computed from the
// document's _id (STANDIN_RESID). The statement RENAME <table> TO <name> (the nested class)
// renames a table of the current schema; a JSON collection table's collection takes the new name,
// with a new change log. Contents are kept in the binary JSON of oracle.sql.json, which
// the function STANDIN_JSON(text) makes of JSON text, for a seed script's documents. Each
// collection's table has its change log (ChangeLog). The stand-in keeps one catalog for all
// schemas: drop_collection drops the collections of that name.
package standin.db;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

public final class DbmsSoda implements PackageHandler {

    private static final OracleJsonFactory FACTORY = new OracleJsonFactory();

    @Override
    public String name() {
        return "DBMS_SODA";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement stmt = database.createStatement()) {
            stmt.execute("create table USER_SODA_COLLECTIONS (URI_NAME varchar2(4000) not null,"
                    + " OBJECT_TYPE varchar2(30) not null, OBJECT_SCHEMA varchar2(128) not null,"
                    + " OBJECT_NAME varchar2(128) not null, JSON_DESCRIPTOR varchar2(4000) not null,"
                    + " primary key (OBJECT_SCHEMA, URI_NAME))");
            stmt.execute("create alias STANDIN_RESID deterministic for 'standin.db.DbmsSoda.resid'");
            stmt.execute("create alias STANDIN_JSON deterministic for 'standin.db.DbmsSoda.json'");
            stmt.execute("create alias STANDIN_CHANGE_LOG for 'standin.db.ChangeLog.create'");
        }
    }

    @Override
    public void call(Call call) throws SQLException {
        // Neither procedure sets a return value, although DBMS_SODA's CREATE_COLLECTION and
        // DROP_COLLECTION are functions that return a collection handle and a number.
        switch (call.procedure()) {
        case "CREATE_COLLECTION":
            create(call.database(), call.string(1), call.string(2));
            break;
        case "DROP_COLLECTION":
            drop(call.database(), call.string(1));
            break;
        default:
            throw call.unanswered();
        }
    }

    private static void create(Connection database, String name, String metadata) throws SQLException {
        JsonObject descriptor = Json.createReader(new StringReader(metadata)).readObject();
        String schema = descriptor.getString("schemaName");
        String table = descriptor.getString("tableName", name);
        boolean isNative = descriptor.getBoolean("native", false);
        try (PreparedStatement stmt = database.prepareStatement(
                "select 1 from USER_SODA_COLLECTIONS where OBJECT_SCHEMA = ? and URI_NAME = ?")) {
            stmt.setString(1, schema);
            stmt.setString(2, name);
            try (ResultSet rs = stmt.executeQuery()) {
                // An existing collection of that name is left unchanged, whatever the new
                // descriptor says. DBMS_SODA opens the existing collection only when the metadata
                // matches and raises an error otherwise.
                if (rs.next()) {
                    return;
                }
            }
        }
        String content = quote(column(descriptor, "contentColumn")) + " blob";
        String key = quote(column(descriptor, "keyColumn"));
        StringBuilder columns = new StringBuilder();
        if (isNative) {
            columns.append(content).append(", ").append(key).append(" varchar2(4000) invisible generated always as (STANDIN_RESID(")
                    .append(quote(column(descriptor, "contentColumn"))).append(")) primary key");
        } else {
            columns.append(key).append(" varchar2(255) primary key, ").append(content);
            for (String time : new String[] {"creationTimeColumn", "lastModifiedColumn"}) {
                if (column(descriptor, time) != null) {
                    columns.append(", ").append(quote(column(descriptor, time))).append(" timestamp");
                }
            }
            if (column(descriptor, "versionColumn") != null) {
                columns.append(", ").append(quote(column(descriptor, "versionColumn"))).append(" varchar2(255)");
            }
        }
        try (Statement stmt = database.createStatement()) {
            stmt.execute("create schema if not exists " + quote(schema));
            stmt.execute("create table " + quote(schema) + "." + quote(table) + " (" + columns + ")");
        }
        try (PreparedStatement stmt = database.prepareStatement("insert into USER_SODA_COLLECTIONS values (?, ?, ?, ?, ?)")) {
            stmt.setString(1, name);
            stmt.setString(2, isNative ? "JSON COLLECTION TABLE" : "TABLE");
            stmt.setString(3, schema);
            stmt.setString(4, table);
            stmt.setString(5, metadata);
            stmt.executeUpdate();
        }
        ChangeLog.create(database, schema, table);
    }

    private static void drop(Connection database, String name) throws SQLException {
        try (PreparedStatement select = database.prepareStatement(
                "select OBJECT_SCHEMA, OBJECT_NAME from USER_SODA_COLLECTIONS where URI_NAME = ?")) {
            select.setString(1, name);
            try (ResultSet rs = select.executeQuery(); Statement stmt = database.createStatement()) {
                while (rs.next()) {
                    stmt.execute("drop table if exists " + quote(rs.getString(1)) + "." + quote(rs.getString(2)));
                    stmt.execute("drop table if exists " + quote(rs.getString(1)) + "." + quote(rs.getString(2) + "$CHANGES"));
                }
            }
        }
        try (PreparedStatement stmt = database.prepareStatement("delete from USER_SODA_COLLECTIONS where URI_NAME = ?")) {
            stmt.setString(1, name);
            stmt.executeUpdate();
        }
    }

    private static String column(JsonObject descriptor, String column) {
        JsonObject spec = descriptor.getJsonObject(column);
        return spec == null ? null : spec.getString("name");
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** The JSON text in binary form: a whole number as an integer, another as a decimal. */
    public static byte[] json(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(bytes);
        write(Json.createReader(new StringReader(text)).readValue(), gen);
        gen.close();
        return bytes.toByteArray();
    }

    private static void write(JsonValue value, OracleJsonGenerator gen) {
        switch (value.getValueType()) {
        case OBJECT:
            gen.writeStartObject();
            for (Map.Entry<String, JsonValue> member : value.asJsonObject().entrySet()) {
                gen.writeKey(member.getKey());
                write(member.getValue(), gen);
            }
            gen.writeEnd();
            break;
        case ARRAY:
            gen.writeStartArray();
            for (JsonValue item : value.asJsonArray()) {
                write(item, gen);
            }
            gen.writeEnd();
            break;
        case STRING:
            gen.write(((JsonString) value).getString());
            break;
        case NUMBER:
            JsonNumber number = (JsonNumber) value;
            if (number.isIntegral()) {
                gen.write(number.longValueExact());
            } else {
                gen.write(number.bigDecimalValue());
            }
            break;
        case TRUE:
        case FALSE:
            gen.write(value == JsonValue.TRUE);
            break;
        default:
            gen.writeNull();
            break;
        }
    }

    /**
     * The key of a native collection's document: the hex of the binary form of its _id, null when
     * it has none.
     */
    public static String resid(byte[] content) {
        OracleJsonValue id = content == null ? null
                : FACTORY.createJsonBinaryValue(ByteBuffer.wrap(content)).asJsonObject().get("_id");
        return id == null ? null : ByteArray.rawToHex(binary(id));
    }

    /** RENAME table TO name */
    public static final class Rename implements PackageHandler {

        private static final Pattern RENAME = Pattern.compile("\\s*RENAME\\s+" + DbmsVectorChain.NAME + "\\s+TO\\s+" + DbmsVectorChain.NAME + "\\s*",
                Pattern.CASE_INSENSITIVE);

        @Override
        public String name() {
            return "RENAME";
        }

        @Override
        public void call(Call call) throws SQLException {
            Matcher rename = RENAME.matcher(call.sql());
            if (!rename.matches()) {
                throw call.unanswered();
            }
            Connection database = call.database();
            String schema = database.getSchema();
            String from = DbmsVectorChain.identifier(rename.group(1));
            String to = DbmsVectorChain.identifier(rename.group(2));
            try (Statement stmt = database.createStatement();
                    PreparedStatement update = database.prepareStatement("update USER_SODA_COLLECTIONS set URI_NAME = ?,"
                            + " OBJECT_NAME = ? where OBJECT_SCHEMA = ? and OBJECT_NAME = ? and OBJECT_TYPE = 'JSON COLLECTION TABLE'")) {
                stmt.execute("alter table " + quote(schema) + "." + quote(from) + " rename to " + quote(to));
                update.setString(1, to);
                update.setString(2, to);
                update.setString(3, schema);
                update.setString(4, from);
                if (update.executeUpdate() > 0) {
                    stmt.execute("drop trigger " + quote(schema) + "." + quote(from + "$LOG"));
                    stmt.execute("drop table " + quote(schema) + "." + quote(from + "$CHANGES"));
                    ChangeLog.create(database, schema, to);
                }
            }
            call.updateCount(0);
        }
    }

    /** The value in binary form. */
    static byte[] binary(OracleJsonValue value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(bytes);
        gen.write(value);
        gen.close();
        return bytes.toByteArray();
    }
}
