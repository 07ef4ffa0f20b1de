package oracle.ml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state the connections of the document-store API share: the open session transactions
 * (by session key) and the open cursors (by number), and the names of the databases.
 */
public class MongoServer {
    private final ConcurrentHashMap<String, MongoTransaction> transactions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, MongoCursor> cursors = new ConcurrentHashMap<>();
    private final AtomicLong lastCursor = new AtomicLong();

    public MongoTransaction getTransaction(String sessionKey) {
        return transactions.get(sessionKey);
    }

    public void putTransaction(MongoTransaction transaction) {
        transactions.put(transaction.getSessionKey(), transaction);
    }

    public MongoTransaction removeTransaction(String sessionKey) {
        return transactions.remove(sessionKey);
    }

    public MongoCursor getCursor(long number) {
        return cursors.get(number);
    }

    public void putCursor(MongoCursor cursor) {
        cursors.put(cursor.getNumber(), cursor);
    }

    public MongoCursor removeCursor(long number) {
        return cursors.remove(number);
    }

    /** A new cursor number; never 0, which the protocol reads as "no cursor". */
    public long assignCursor() {
        return lastCursor.incrementAndGet();
    }

    /**
     * The databases: the schemas that hold collections, by their database names.
     */
    public List<String> getDatabaseNames(MongoSharedServices shared, MongoAccessLog.RequestLog log)
        throws MongoSodaException {
        List<String> names = new ArrayList<>();
        try (Connection conn = shared.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "select distinct OBJECT_SCHEMA from USER_SODA_COLLECTIONS order by 1");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                names.add(dbFromSchema(rs.getString(1)));
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
        if (log != null) {
            log.put("databases", names.size());
        }
        return names;
    }

    /** An unexpected exception in one line, as the request log keeps it: its class, message and origin. */
    public static String renderException(RuntimeException e) {
        StackTraceElement[] trace = e.getStackTrace();
        return e + (trace.length > 0 ? " at " + trace[0] : "");
    }

    /**
     * The database name of a schema: an unquoted (all upper case) schema name in lower case, any
     * other as it is. MongoSodaHandler maps back the other way.
     */
    public static String dbFromSchema(String schema) {
        return schema.equals(schema.toUpperCase(Locale.ROOT)) ? schema.toLowerCase(Locale.ROOT) : schema;
    }
}
