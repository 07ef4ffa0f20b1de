// Part of the database stand-in (it stands in for the change log that the database keeps of a
// collection's table, and the view of it that change streams read): beside the table, the view
// "<table>$CHANGES" (here a table) holds one row for each row deleted, inserted or updated, in
// the writer's transaction: its position COMMIT_SCN and XCN, and DATA, its change document in
// binary JSON, {_id: {_data: hex of the binary {scn, xcn}}, operationType: "delete", "insert" or
// "update", clusterTime: {t, i}, documentKey: {_id}}. A trigger on the table writes them. Each
// change has an SCN of its own, its time in seconds in the upper 32 bits and a count in the lower
// (the cluster time's t and i), so its XCN is 0. DBMS_SODA makes the log of each collection it
// creates; a seed script makes one with the function STANDIN_CHANGE_LOG(schema, table).
package standin.db;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jakarta.json.Json;

import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.h2.api.Trigger;

public final class ChangeLog implements Trigger {

    private static final OracleJsonFactory FACTORY = new OracleJsonFactory();
    private static long lastScn;

    private String insert;
    /** The index of the content column in a row. */
    private int content;

    /** Makes the change log of the collection's table (in the catalog). */
    public static void create(Connection database, String schema, String table) throws SQLException {
        try (Statement stmt = database.createStatement()) {
            stmt.execute("create table " + DbmsSoda.quote(schema) + "." + DbmsSoda.quote(table + "$CHANGES")
                    + " (COMMIT_SCN number not null, XCN number not null, DATA blob not null)");
            stmt.execute("create trigger " + DbmsSoda.quote(schema) + "." + DbmsSoda.quote(table + "$LOG")
                    + " after insert, update, delete on " + DbmsSoda.quote(schema) + "." + DbmsSoda.quote(table)
                    + " for each row call '" + ChangeLog.class.getName() + "'");
        }
    }

    @Override
    public void init(Connection conn, String schema, String trigger, String table, boolean before, int type)
            throws SQLException {
        insert = "insert into " + DbmsSoda.quote(schema) + "." + DbmsSoda.quote(table + "$CHANGES") + " values (?, 0, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(
                "select JSON_DESCRIPTOR from PUBLIC.USER_SODA_COLLECTIONS where OBJECT_SCHEMA = ? and OBJECT_NAME = ?")) {
            stmt.setString(1, schema);
            stmt.setString(2, table);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                String column = Json.createReader(new StringReader(rs.getString(1))).readObject()
                        .getJsonObject("contentColumn").getString("name");
                try (ResultSet columns = conn.getMetaData().getColumns(null, schema, table, column)) {
                    columns.next();
                    content = columns.getInt("ORDINAL_POSITION") - 1;
                }
            }
        }
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        long scn = nextScn();
        byte[] document = (byte[]) Call.convert((newRow == null ? oldRow : newRow)[content], byte[].class);
        OracleJsonValue id = FACTORY.createJsonBinaryValue(ByteBuffer.wrap(document)).asJsonObject().get("_id");
        OracleJsonObject position = FACTORY.createObject();
        position.put("scn", scn);
        position.put("xcn", 0);
        ByteArrayOutputStream change = new ByteArrayOutputStream();
        OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(change);
        gen.writeStartObject();
        gen.writeKey("_id");
        gen.writeStartObject();
        gen.writeKey("_data");
        gen.write(ByteArray.rawToHex(DbmsSoda.binary(position)));
        gen.writeEnd();
        gen.writeKey("operationType");
        gen.write(newRow == null ? "delete" : oldRow == null ? "insert" : "update");
        gen.writeKey("clusterTime");
        gen.writeStartObject();
        gen.writeKey("t");
        gen.write(scn >>> 32);
        gen.writeKey("i");
        gen.write((int) scn);
        gen.writeEnd();
        gen.writeKey("documentKey");
        gen.writeStartObject();
        gen.writeKey("_id");
        gen.write(id);
        gen.writeEnd();
        gen.writeEnd();
        gen.close();
        try (PreparedStatement stmt = conn.prepareStatement(insert)) {
            stmt.setLong(1, scn);
            stmt.setBytes(2, change.toByteArray());
            stmt.executeUpdate();
        }
    }

    /** The next SCN: now in seconds in the upper 32 bits, past every SCN given before. */
    private static synchronized long nextScn() {
        lastScn = Math.max(lastScn + 1, System.currentTimeMillis() / 1000 << 32);
        return lastScn;
    }
}
