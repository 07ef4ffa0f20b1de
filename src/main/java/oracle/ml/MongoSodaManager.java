package oracle.ml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Per connection context for SODA mode. Knows how to get a SodaHandler
 * which is lazily allocated.
 * <p>
 * It also keeps the database id and version numbers for the server,
 * the current transaction and the handlers used by cursors.
 */
public class MongoSodaManager {
    /** "No cursor exists" special value of {@value}*/
    public final static long NO_CURSOR = -1;
    static final Logger log = Logger.getLogger(MongoSodaManager.class.getName());

    private final HashMap<String, MongoSodaHandler> handlers = new HashMap<>();
    private final MongoConfiguration conf;
    private final MongoSharedServices shared;
    private final MongoServer global;
    private final MetricsCollector metrics;
    private final JsonFactoryProvider jProvider;
    private final OracleJsonFactory jFactory;
    private final DocumentCodecFactory transcoderFactory;
    private String dbid;
    /**
     * Until setDatabaseInfo runs, each version reads as Integer.MAX_VALUE, so a check for a
     * minimum version passes.
     */
    private int dbMajorVersion = Integer.MAX_VALUE;
    private int dbMinorVersion = Integer.MAX_VALUE;
    private int dbQuarterlyReleaseVersion = Integer.MAX_VALUE;
    private int dbUpdateVersion = Integer.MAX_VALUE;
    /**
     * Stays 0 until setDatabaseInfo supplies the compatible version.
     */
    private int compatible = 0;
    
    /** 
     * Types of Oracle autonomous cloud services.
     */
    public enum CloudServiceType {JDCS, OLTP, DWCS, PAAS};
    private CloudServiceType autonomousType = null;
    private DocumentCodec transcoder = null;

    private MongoTransaction transaction = null;
    
    // Request context.
    private MongoContext ctx; 

    /**
     * Constructor.
     * @param global Global server state 
     * @param metrics place to track performance metrics
     * @param jProvider provider for Json objects
     * @param jFactory reusable JsonFactory
     * @param ctx Request context.
     */
    public MongoSodaManager(MongoSharedServices shared, MongoServer global, MetricsCollector metrics,
                            JsonFactoryProvider jProvider, OracleJsonFactory jFactory,
                            DocumentCodecFactory transcoderFactory,
                            MongoContext ctx)
    {
        this.shared = shared;
        this.global = global;
        this.metrics = metrics;
        this.jProvider = jProvider;
        this.jFactory = jFactory;
        this.transcoderFactory = transcoderFactory;
        this.conf = shared.getMongoConfiguration();
        this.dbid = null;
        this.ctx = ctx;
    }
    
    public MongoContext getContext() {
        return ctx;
    }

    /**
     * The identifier of the current active database.
     * @return the database identifier
     */
    public String getDbid() {
        return dbid;
    }
    
    /**
     * Save the dbid and version into the context
     * 
     * @param dbid the database identifier
     * @param version {major, minor, qr, updateversion}
     * @param autonomousType which type of autonomous cloud DB (or null if not autonomous)
     * @param compatible the compatible version of the database
     */
    public void setDatabaseInfo(String dbid, int[] version, CloudServiceType autonomousType, int compatible) {
        // Fields are assigned in order, so a version array shorter than four entries throws after
        // dbid and the earlier versions are already updated.
        this.dbid = dbid;
        dbMajorVersion = version[0];
        dbMinorVersion = version[1];
        dbQuarterlyReleaseVersion = version[2];
        dbUpdateVersion = version[3];
        this.autonomousType = autonomousType;
        this.compatible = compatible;
    }

    /**
     * The type of autonomous cloud service of the current active database.
     * @return the cloud service type, or null if not autonomous
     */
    public CloudServiceType getAutonomousType() {
        return autonomousType;
    }
    
    /**
     * The compatible version of the current active database.
     * @return the compatible version
     */
    int getCompatible() {
        return this.compatible;
    }

    public int getDbMajorVersion() {
        return dbMajorVersion;
    }

    public int getDbMinorVersion() {
        return dbMinorVersion;
    }
    
    public int getDbQuarterlyReleaseVersion() {
        return dbQuarterlyReleaseVersion;
    }

    public int getDbUpdateVersion() {
        return dbUpdateVersion;
    }
    
    public void setDbMajorVersion(int version) {
        this.dbMajorVersion = version;
    }
 
    public void setDbMinorVersion(int version) {
        this.dbMinorVersion = version;
    }
    
    /**
     * The session id must be a binary "id" inside an "lsid" document; a missing key or wrong type
     * surfaces as a MongoSodaException.
     */
    byte[] getLsid(BsonDocument msg) throws MongoSodaException {
        try {
            if (!msg.containsKey("lsid")) {
                throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                        "No session for transaction");
            }

            BsonDocument lsid = msg.getDocument("lsid");
            return lsid.getBinary("id").getData();
        } catch(BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Sets the transaction from the command.
     * If the transaction does not exist and the command starts it,
     * then it is started.
     * @param cmd The command message from the user.
     * @return true of transaction was started or continued
     * @throws MongoSodaException
     */
    public boolean setTransaction(BsonDocument cmd, String db, MongoContext ctx) throws MongoSodaException {
        // txnNumber must be Int64 when present; asInt64 throws for any other BSON type.
        BsonValue txn = cmd.get("txnNumber");
        boolean isTxnCmd = false;
        // Both spellings of autocommit are accepted.
        if (cmd.containsKey("autoCommit")) {
            isTxnCmd = !cmd.getBoolean("autoCommit").getValue();
        } else if (cmd.containsKey("autocommit")) {
            isTxnCmd = !cmd.getBoolean("autocommit").getValue();
        }
        // A command joins a transaction only when autocommit is explicitly false and a txnNumber
        // is given.
        if (isTxnCmd && txn != null) {
            long txnNumber = txn.asInt64().getValue();
            byte[] lsId = getLsid(cmd);
            // The session is recorded on the context before the lookup, so it is set even when the
            // transaction is then rejected.
            ctx.setSession(lsId, db);
            String key = ByteArray.rawToHex(lsId);
            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            if (writer != null) {
                writer.put("lsId", key).put("txnNumber", txnNumber);
            }
            boolean start = false;
            if (cmd.containsKey("startTransaction")) {
                start = cmd.get("startTransaction").asBoolean().getValue();
            }
            // This throws if the session holds a different, still valid transaction number.
            transaction =  getTransaction(lsId, txnNumber);
            if (transaction == null) {
                if (!start) {
                    throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                            "Transaction " + txnNumber + " not found");
                }
                transaction = new MongoTransaction(lsId, txnNumber, conf.getTxnTimeout());
                MongoSodaHandler handler = null;
                boolean started = false;
                try {
                    // Only a root context tries the requested database; any failure there, and every
                    // non-root context, uses the login database.
                    if (ctx.isRoot()) {
                        try {
                            handler = new MongoSodaHandler(this.shared, this.metrics, this, db);
                        } catch(MongoSodaException e) {
                            // Fall back to the login database below.
                        }
                    }
                    if (handler == null) {
                        handler = new MongoSodaHandler(this.shared, this.metrics, this, ctx.getLoginDatabase(db));
                    }
                    // The transaction is published to the shared server only after its handler has
                    // started it.
                    handler.startTransaction();
                    transaction.setHandler(handler);
                    global.putTransaction(transaction);
                    started = true;
                } finally {
                    if (!started) {
                        if (handler != null) {
                            handler.close();
                        }
                        transaction = null;
                    }
                }
            };
            // Checked for found and new transactions alike; an expired one is rolled back and
            // removed under its session key.
            if (!transaction.isTxnValid()) {
                transaction.endTransaction(false);
                transaction = null;
                global.removeTransaction(key);
                throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                        "Transaction " + txnNumber + " has expired");
            }
            return true;
        }
        // A txnNumber without autocommit set to false is rejected with code 20.
        if (txn != null) {
            throw new MongoSodaException("Transaction numbers " + txn.asInt64().longValue(),
                                         20);
        }
        // Not in a transaction
        transaction = null;
        return false;
    }

    /**
     * Commits or aborts the transaction of the command's session.
     * @param commit 
     * true for "commitTransaction"; false for "abortTransaction"
     */
    public void endTransaction(BsonDocument cmd, Boolean commit) throws MongoSodaException {
        BsonValue txn = cmd.get("txnNumber");
        long txnNumber = txn.asInt64().getValue();
        byte[] lsId = getLsid(cmd);
        String sessionId = ByteArray.rawToHex(lsId);
        transaction =  getTransaction(lsId, txnNumber);
        // Commit needs an existing transaction; abort of a missing transaction does nothing.
        if (transaction == null) {
            // A missing transaction is an error only for a commit;
            // an abort has nothing to do.
            if (commit)
            throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                    "Transaction Transaction not found " + txnNumber);
        }
        else {
            // The transaction is ended before it is removed from the shared server, so a failing
            // commit leaves it registered.
            transaction.endTransaction(commit);
            transaction = null;
            global.removeTransaction(sessionId);
        }
    }
    
    /**
     * Returns the transaction for this session, if the transaction
     * number matches.
     * @throws MongoSodaException if Session does not match its transaction number.
     */
    public MongoTransaction getTransaction(byte[] lsid, long txn) throws MongoSodaException {
        String key = ByteArray.rawToHex(lsid);
        // this.transaction is reused only while it belongs to the same session; otherwise it is
        // reloaded from the shared server, which also replaces the field.
        if (transaction == null || !transaction.getSessionKey().equals(key)) {
            // The sessionKey has changed, we cannot trust the current
            // this.transaction.
            transaction = global.getTransaction(key);
        }
        if (transaction != null) {
            // A mismatched number is an error only while the old transaction is valid; an expired
            // one is discarded and null is returned.
            if (transaction.getTxnNumber() != txn) {
                if (transaction.isTxnValid()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                                            "Session's transaction number does not match");
                }
                transaction.endTransaction(false);
                transaction = null;
                global.removeTransaction(key);
            }
        }
        return transaction;
    }
    
    boolean isInTransaction() {
        return transaction != null;
    }

    /**
     * The JSON factory
     * @return The factory
     */
    public OracleJsonFactory getJsonFactory() {
        return jFactory;
    }

    /**
     * Gets the lazily allocated handler for the given database.
     * Inside a transaction, the transaction's handler is returned.
     * 
     * @param dbname The name of the database (namespace for Mongo).
     * @return a MongoSodaHandler, which is a wrapping for the 
     *            actual database handler.
     * @throws MongoSodaException can throw if the database was bad.
     */
    public MongoSodaHandler getHandler(String dbname) throws MongoSodaException {
        // A null name gives a null handler, not an error.
        if (dbname == null) {
            return null;
        }
        if (MongoContext.ENFORCE_ASCII_NAMES) {
            if (!MongoContext.isAscii(dbname)) {
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_DB_NAME, dbname);
            }
        }
        // Inside a transaction every database name maps to the transaction's single handler; the
        // name check above still applies.
        if (transaction != null) {
            return transaction.getHandler();
        }
        // Handlers are cached under the name from dbFromSchema, so two spellings that map to the
        // same name share one handler.
        dbname = MongoServer.dbFromSchema(dbname);
        MongoSodaHandler handler = handlers.get(dbname);
        if (handler != null) {
            return handler;
        }
        handler =  new MongoSodaHandler(this.shared, this.metrics, this, dbname);
        long maxCacheTimeout = conf.getCacheTimeout();
        // A cache timeout of zero or less leaves the handler's own default.
        if (maxCacheTimeout > 0) {
            handler.setCacheTimeout(maxCacheTimeout);
        }
        handlers.put(dbname, handler);
        return handler;
    }

    /**
     * Adopts a cursor's handler into this manager under its default database name, replacing any
     * cached entry for that name, and points the handler at this manager.
     */
    private MongoCursor registerHandler(MongoCursor cursor) {
        if (cursor != null) {
            MongoSodaHandler handler = cursor.getSodaHandler();
            if (handler != null) {
                String dbname = handler.getDefaultDbName();
                if (dbname != null) {
                    handlers.put(dbname, handler);
                }
                handler.attachManager(this);
            }
        }
        return cursor;
    }

    /**
     * True if in a transaction
     * @return false if not in a transaction
     */
    public boolean inTxn() {
        return this.transaction != null;
    }

    /**
     * The number of the current transaction.
     * @return -1 if not in a transaction, otherwise transaction number
     */
    public long getTxnNumber() {
        return transaction != null ? transaction.getTxnNumber() : -1L;
    }

    /**
     * Get a cursor from the current transaction or from the
     * global pool of open cursors.
     * @param cursornum The cursor number
     * @return The cursor previously put here or null
     */
    public MongoCursor getCursor(long cursornum) {
        if (transaction != null) {
            return transaction.getCursor(cursornum);
        }
        return registerHandler(global.getCursor(cursornum));
    }

    /**
     * Removes the cursor from the list it is stored in and closes it.
     * @param cursor The cursor for closing
     */
    public void closeCursor(MongoCursor cursor) {
        // The cursor is closed even when it was not in the transaction or global list.
        removeCursorFromGlobalList(cursor.getNumber());
        closeCursorInternal(cursor);
    }

    /**
     * Returns false and closes nothing when no cursor has this number.
     */
    public boolean closeCursor(long cursornum) {
        MongoCursor cursor = removeCursorFromGlobalList(cursornum);
        if (cursor == null) {
            return false;
        }
        closeCursorInternal(cursor);
        return true;
    }

    private MongoCursor removeCursorFromGlobalList(long cursornum) {
        // Inside a transaction, cursors live in the transaction, not in the global list.
        return  (inTxn()) ? transaction.removeCursor(cursornum)
            : global.removeCursor(cursornum);
    }

    private void closeCursorInternal(MongoCursor cursor) {
        // Outside a transaction the cursor's handler is adopted before closing, so the close runs
        // against a handler attached to this manager.
        if (!inTxn()) registerHandler(cursor);
        try {
            if (inTxn()) cursor.txnClose();
            else cursor.close();
        } catch(IOException e) {
            if (log.isLoggable(java.util.logging.Level.WARNING)) {
                log.warning(e.getMessage());
            }
        }
    }

    /**
     * Creates a new cursor id.
     * 
     * @return A new cursor id
     */
    public long assignCursor() {
        return global.assignCursor();
    }

    /**
     * Stores a cursor in the current transaction or in the global
     * list of open cursors, until it is closed.
     * @param cursor A cursor for storing until closed
     */
    public void storeCursor(MongoCursor cursor) {
        if (transaction != null) {
            transaction.putCursor(cursor);
        }
        else {
            // The cursor is locked while it becomes visible in the global list; transaction
            // cursors take no lock here.
            cursor.getLock(-1);
            this.global.putCursor(cursor);
            registerHandler(cursor);
            cursor.releaseLock();
        }
    }

    /**
     * Return the JSON factory provider.
     * @return The provider
     */
    public JsonFactoryProvider getJsonFactoryProvider() {
        return jProvider;
    }

    /**
     * Returns the transcoder, created lazily from the transcoder factory.
     * @return The transcoder, or null if there is no factory
     */
    public DocumentCodec getTranscoder(){
        // Created on the first call only; with no factory every call returns null.
        if (this.transcoder == null){
            if (transcoderFactory != null) {
                this.transcoder = transcoderFactory.getCodec();
            }
        }
        return this.transcoder;
    }

    /**
     * Lists the database names, always including "admin".
     */
    public MongoCursor listDatabases(MongoContext ctx) throws MongoSodaException {
        List<String> results = global.getDatabaseNames(this.shared, ctx.getRequestLog());
        long cursorNumber = assignCursor();
        int num = results.size();
        MongoCursor cursor;
        // An empty name list yields an empty cursor; "admin" is added only to a non-empty list, as
        // the last entry.
        if (num == 0) {
            cursor = new MongoCursorList(cursorNumber);
        }
        else {
            boolean hasAdmin = false;
            ArrayList<BsonDocument> bdocs = new ArrayList<>(num);
            for (String str : results) {
                if (str.equals("admin")) {
                    hasAdmin = true;
                }
                BsonDocument doc = new BsonDocument();
                doc.put("name", ctx.stringToBson(str));
                bdocs.add(doc);
            }
            if (!hasAdmin) {
                BsonDocument doc = new BsonDocument();
                doc.put("name", ctx.stringToBson("admin"));
                bdocs.add(doc);
            }
            cursor = new MongoCursorList(cursorNumber, bdocs);
        }
        cursor.setSystemCollectionName("admin.system.databases");
        // store cursor due to support for GetMore
        storeCursor(cursor);
        return cursor;
    }
    
    // Close and forget all handlers
    public void releaseHandlers() {
        // Only handlers from getHandler and registerHandler are in this map; a transaction's
        // handler is not closed here.
        for (MongoSodaHandler handler : handlers.values()) {
            handler.close();
        }
        handlers.clear();
    }

    /**
     * Drop all handlers.
     */
    public void close() {
        releaseHandlers();
    }

    /**
     * Volatile because cancelOperation may read it from a thread other than the one that sets it.
     */
    private volatile OracleDatabase busyDatabase = null;

    void setBusyDatabase(OracleDatabase db) {
        busyDatabase = db;
    }

    synchronized boolean cancelOperation() {
        // Read once into a local so a concurrent setBusyDatabase cannot change the value between
        // the read and the cancel.
        OracleDatabase db = this.busyDatabase;
        return MongoSodaHandler.cancelOperation(db);
    }
}
