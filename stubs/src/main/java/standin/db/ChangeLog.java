// Part of the database stand-in (it stands in for the change log that the database keeps of a
// collection's table, and the view of it that change streams read): beside the table, the view
// "<table>$CHANGES" (here a table) holds one row for each row deleted, inserted or updated, in
// the writer's transaction: its position COMMIT_SCN and XCN, and DATA, its change document in
// binary JSON, {_id: {_data: hex of the binary {scn, xcn}}, operationType: "delete", "insert" or
// "update", clusterTime: {t, i}, documentKey: {_id}}. A trigger on the table keeps the changes of
// the session's transaction, which are written when it commits (commit, or the end of an
// autocommitted statement) and dropped when it rolls back. Each change has an SCN of its own,
// taken when it commits, so the log's order is commit order: its time in seconds in the upper 32
// bits and a count in the lower (the cluster time's t and i), so its XCN is 0. DBMS_SODA makes the
// log of each collection it creates; a seed script makes one with the function
// STANDIN_CHANGE_LOG(schema, table).
package standin.db;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;

import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.h2.api.Trigger;
import org.h2.engine.Session;
import org.h2.jdbc.JdbcConnection;

public final class ChangeLog implements Trigger {

    private static final OracleJsonFactory FACTORY = new OracleJsonFactory();
    private static long lastScn;
    /** The changes of each session's transaction: the log's insert, the operation and the _id. */
    private static final Map<Session, List<Object[]>> PENDING = new HashMap<>();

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
        byte[] document = (byte[]) Call.convert((newRow == null ? oldRow : newRow)[content], byte[].class);
        OracleJsonValue id = FACTORY.createJsonBinaryValue(ByteBuffer.wrap(document)).asJsonObject().get("_id");
        synchronized (ChangeLog.class) {
            PENDING.computeIfAbsent(conn.unwrap(JdbcConnection.class).getSession(), session -> new ArrayList<>())
                    .add(new Object[] {insert, newRow == null ? "delete" : oldRow == null ? "insert" : "update", id});
        }
    }

    /**
     * Ends the transaction of the connection's session: a commit writes its changes to their logs,
     * each at an SCN past every change written before, and commits; with autocommit (after each
     * statement) the statement has committed. A rollback drops them.
     */
    static synchronized void end(Connection database, boolean commit) throws SQLException {
        List<Object[]> changes = PENDING.remove(database.unwrap(JdbcConnection.class).getSession());
        for (Object[] change : commit && changes != null ? changes : List.<Object[]>of()) {
            write(database, (String) change[0], (String) change[1], (OracleJsonValue) change[2]);
        }
        if (database.getAutoCommit()) {
            return;
        } else if (commit) {
            database.commit();
        } else {
            database.rollback();
        }
    }

    private static void write(Connection conn, String insert, String operation, OracleJsonValue id) throws SQLException {
        long scn = nextScn();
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
        gen.write(operation);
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
