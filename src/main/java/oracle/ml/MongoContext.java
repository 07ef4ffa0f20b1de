package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * The state of one client connection: who logged in (the login database, whether as root, the
 * privileges granted), its session, the request log, the errors of the last request, and the
 * manager of its database handlers.
 */
public class MongoContext {
    /**
     * Whether database names must be ASCII (system property oracle.ml.ENFORCE_ASCII_NAMES, true
     * unless set to false).
     */
    public static final boolean ENFORCE_ASCII_NAMES =
        Boolean.parseBoolean(System.getProperty("oracle.ml.ENFORCE_ASCII_NAMES", "true"));
    public static final BsonDouble BSON_DOUBLE_ONE = new BsonDouble(1.0);

    private final MongoSharedServices shared;
    private final OracleJsonFactory jsonFactory = new OracleJsonFactory();
    private final MongoSodaManager manager;
    private final String loginDatabase;
    private final boolean root;
    private final long privileges;
    private MongoAccessLog.RequestLog requestLog = new MongoAccessLog.RequestLog();
    private final List<MongoSodaException> errors = new ArrayList<>();
    private byte[] sessionId;
    private String sessionDatabase;

    /**
     * @param loginDatabase the database the user logged in to, null for none
     * @param root whether the user is the administrator, who holds every privilege
     * @param privileges the privilege bits granted (MongoCmd.checkPermission)
     */
    public MongoContext(MongoSharedServices shared, MongoServer server, String loginDatabase,
                        boolean root, long privileges) {
        this.shared = shared;
        this.loginDatabase = loginDatabase;
        this.root = root;
        this.privileges = privileges;
        this.manager = new MongoSodaManager(shared, server, new MetricsCollector(), new JsonFactoryProvider(),
                                            jsonFactory, null, this);
    }

    public MongoSodaManager getManager() {
        return manager;
    }

    public MongoAccessLog.RequestLog getRequestLog() {
        return requestLog;
    }

    /** Starts the request log of the connection's next request. */
    void startRequest() {
        requestLog = new MongoAccessLog.RequestLog();
    }

    /**
     * Records the session (lsid) the current command runs in, and its database, for the commands
     * of that session.
     */
    public void setSession(byte[] lsid, String db) {
        sessionId = lsid;
        sessionDatabase = db;
    }

    public boolean isRoot() {
        return root;
    }

    long getPrivileges() {
        return privileges;
    }

    /** The database the user logged in to, or db when there is none. */
    public String getLoginDatabase(String db) {
        return loginDatabase != null ? loginDatabase : db;
    }

    public BsonValue stringToBson(String s) {
        return new BsonString(s);
    }

    public OracleJsonFactory getJsonFactory() {
        return jsonFactory;
    }

    public MongoConfiguration getConfiguration() {
        return shared.getMongoConfiguration();
    }

    public boolean isInTransaction() {
        return manager.inTxn();
    }

    void addError(MongoSodaException e) {
        errors.add(e);
    }

    /** Forgets the errors of the request. */
    public void clearErrors() {
        errors.clear();
    }

    public void logAttr(String name, int value) {
        requestLog.put(name, value);
    }

    /**
     * A document read from the wire (a RawBsonDocument, immutable) decoded into a BsonDocument
     * that can be changed; any other document as it is.
     */
    public BsonDocument decode(BsonDocument doc) {
        if (doc instanceof RawBsonDocument) {
            return ((RawBsonDocument) doc).decode(new BsonDocumentCodec());
        }
        return doc;
    }

    public static boolean isAscii(String s) {
        return s.chars().allMatch(c -> c < 0x80);
    }

    /**
     * The help text of a command: text, and examples of the command document, as
     * { name: value, [optional: value] }.
     */
    public static class HelpBuilder {
        private final StringBuilder text = new StringBuilder();
        private boolean first;

        public void addText(String s) {
            text.append(s);
        }

        public void startExample() {
            text.append("\n  { ");
            first = true;
        }

        public void addArgument(String name, String value) {
            addArgument(name, value, false);
        }

        public void addArgument(String name, String value, boolean optional) {
            if (!first) {
                text.append(", ");
            }
            first = false;
            text.append(optional ? "[" : "").append(name).append(": ").append(value).append(optional ? "]" : "");
        }

        public void endExample() {
            text.append(" }");
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
