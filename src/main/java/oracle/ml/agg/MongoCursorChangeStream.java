package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.ml.ChangeStream;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoCursor;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.MongoSodaManager;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonParser;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

/** 
 * Iterate over a Change Stream.
 */
public class MongoCursorChangeStream extends MongoCursor {
    OracleJsonFactory factory;
    MongoStageSQL sqlStage;
    PreparedStatement pstmt;
    ResultSet rs;
    LogId maxLogId;
    RsState rsState;
    String maxLogSql;
    MongoSodaManager manager;
    final String dbName;
    
    static public class LogIdBinder implements AbstractSQLStageBuilder.StatementBinder {
        LogId logId;
        
        void setLogId(LogId id) {
            logId = id;
        }
        
        @Override
        public int bind(OraclePreparedStatement stmt, int index)
            throws SQLException, MongoSodaException
        {
            // Parameters are numbered from 1: starting at index 0 binds commit SCN to 1 and XCN to
            // 2 and returns 2, so the next binder continues at 3; setLogId must have been called
            // first.
            index++;
            stmt.setLong(index, logId.commitScn());
            index++;
            stmt.setLong(index, logId.xcn());
            return index;
        }
    }
    
    /**
     * Position in the change log: commit SCN and XCN, encoded as
     * hex OSON in the resume token.
     */
    public record LogId(long commitScn, long xcn, boolean invalid, String source)
        implements Comparable<LogId>
    {
        /**
         * Any failure in hex decoding, OSON parsing or reading the required "scn" and "xcn"
         * becomes a bad-token error; source keeps the token as given so it can be returned
         * unchanged.
         */
        public static LogId parse(String logid, OracleJsonFactory factory)
            throws MongoSodaException
        {
            try {
                byte[] oson = ByteArray.hexToRaw(logid);
                OracleJsonObject obj = factory.createJsonBinaryValue(ByteBuffer.wrap(oson)).asJsonObject();

                long commitScn = obj.getLong("scn");
                long xcn = obj.getLong("xcn");
                // The "invalid" field is optional; it is set on the
                // ids of invalidation events.
                boolean invalid = obj.getBoolean("invalid", false);
                return new LogId(commitScn, xcn, invalid, logid);
            } catch(RuntimeException e) {
                throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_BAD_TOKEN, e);
            }
        }

        @Override
        public int compareTo(LogId o) {
            // Orders by commit SCN, then XCN; invalid and source are ignored, so two positions can
            // compare as 0 while their records are not equal.
            int cmp = Long.compare(commitScn, o.commitScn());
            if (cmp != 0) {
                return cmp;
            }
            return Long.compare(xcn, o.xcn());
        }
    }
    
    /**
     * State of the result set between calls to hasNext and next.
     * After an invalidation error, hasNext returns true once more so
     * that next can return the invalidation event; after that,
     * hasNext returns false.
     */
    enum RsState {
        /**
         * Everything looks good.
         * hasNext should start the rs.next() processing.
         */
        CALL_NEXT,
        
        /**
         * rs.next() returned TRUE
         */
        ON_NEXT,
        
        /**
         * rs.next() threw an ORA-942 error indicating an invalidation
         * event that should be expressed as an invalidation event
         * in the driver next() method.
         */
        NEXT_INVALID,
        
        /**
         * This is the end of data.
         * hasNext should return FALSE and skip rs.next() processing.
         */
        INVALID
    }
    
    public MongoCursorChangeStream(MongoSodaHandler dbHandler, String collName,
                                   MongoStageSQL sql, ChangeStream.ChangeStreamCollection col,
                                   LogId startAt) throws MongoSodaException
    {
        super(dbHandler.getManager().assignCursor(), collName, dbHandler);
        sqlStage = sql;
        manager = dbHandler.getManager();
        rsState = RsState.CALL_NEXT;
        SQLBuilder builder = new SQLBuilder();
        builder.append("select max(COMMIT_SCN) from ");
        builder.appendQualifiedName(dbHandler.getDBObjectSchemaName(),
                                    col.directiveViewName());
        maxLogSql = builder.toString();
        factory = dbHandler.getManager().getJsonFactory();

        // A null startAt means the stream starts at the current end of the change log.
        maxLogId = startAt;
        dbName = dbHandler.getDefaultDbName();

        // The handler is attached only after the statement is prepared, so a failed prepare leaves
        // it unattached.
        initialPrepare();
        // Attach cursor to the handler's connection
        dbHandler.attachCursor();
    }
    
    /** 
     * Prepare after everything is initialized.
     * Also, poll for the last commit SCN on the directive view
     * if the stream was opened without any starting point.
     */
    private void initialPrepare() throws MongoSodaException {
        Connection conn = getSodaHandler().getConnection();
        if (maxLogId == null) {
            try (PreparedStatement stmt = conn.prepareStatement(maxLogSql)) {
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    // max() over an empty view returns one row with SQL NULL, which getLong reads
                    // as 0.
                    long maxCommitScn = rs.getLong(1);
                    // An XCN of Long.MAX_VALUE orders this position after every entry with the
                    // same commit SCN.
                    maxLogId = new LogId(maxCommitScn, Long.MAX_VALUE, false, null);
                }
                rs.close();
                if (maxLogId == null) {
                    maxLogId = new LogId(0, 0, false, null);
                }
            }
            catch (SQLException e) {
                throw new MongoSodaException(e);
            }
        }
        try {
            prepare(conn);
        }
        catch (SQLException e) {
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e2) {/* ignore */} finally { pstmt = null; }
            }
            throw new MongoSodaException(e);
        }
    }
    
    /**
     * Prepare cursor to start working.
     */
    private void prepare(Connection conn) throws SQLException, MongoSodaException {
        pstmt = conn.prepareStatement(sqlStage.getSql());
        refreshResultSet();
    }

    /** Update the result set to work starting from "maxLogId".
     *  pstmt must already be initialized.
     */
    private void refreshResultSet() throws SQLException, MongoSodaException {
        if (rs != null) {
            rs.close();
        }
        List<List<AbstractSQLStageBuilder.StatementBinder>> bindsList = sqlStage.getBindValues();
        List<AbstractSQLStageBuilder.StatementBinder> binds = bindsList.get(0);
        // The first binder of the first bind list must be the LogIdBinder; it is reset to maxLogId
        // so each rerun resumes after the last seen position.
        LogIdBinder idBinder = (LogIdBinder)binds.get(0);
        idBinder.setLogId(maxLogId);
        int index = 0;
        for (AbstractSQLStageBuilder.StatementBinder binder : binds) {
            index = binder.bind((OraclePreparedStatement)pstmt, index);
        }
        rs = pstmt.executeQuery();
    }

    /**
     * hasNext() is true if iterating the change stream has more data.
     */
    @Override
    public boolean hasNext() throws MongoSodaException {
        switch (rsState) {
        // A row or an invalidation event is pending.
        case ON_NEXT:
        case NEXT_INVALID:
            return true;
        // The stream will never return anything again.
        case INVALID:
            return false;
        default:
        }
        try {
            if (rs != null) {
                // Once the current result set is drained, the query is rerun from maxLogId to pick
                // up entries committed since.
                if (rs.next()) {
                    rsState = RsState.ON_NEXT;
                    return true;
                }
            }
            else {
                // A null result set means the cursor was detached; it takes a handler again and
                // re-prepares before rerunning.
                attach();
            }
            refreshResultSet();
            if (rs.next()) {
                rsState = RsState.ON_NEXT;
                return true;
            }
            // With nothing new, the connection is released; the next hasNext reattaches.
            detach();
            return false;
        } catch(SQLException e) {
            // ORA-942 (table or view does not exist) marks the stream invalidated; hasNext stays
            // true once so next can return the invalidate event.
            if (isInvalidationError(e)) {
                detach();
                rsState = RsState.NEXT_INVALID;
                return true;
            }
            throw new MongoSodaException(e);
        }
    }

    private void detach() {
        if (dbHandler != null) {
            // Errors while closing are ignored so detach always clears handler, result set and
            // statement.
            dbHandler.closeCursor();
            dbHandler = null;
        }
        if (rs != null) {
            try { rs.close(); } catch (SQLException e) {/* ignore */} finally { rs = null; }
        }
        if (pstmt != null) {
            try { pstmt.close(); } catch (SQLException e) {/* ignore */} finally { pstmt = null; }
        }
    }
    
    private void attach() throws MongoSodaException, SQLException {
        if (dbHandler == null) {
            dbHandler = manager.getHandler(dbName);
            try {
                dbHandler.attachCursor();
                prepare(dbHandler.getConnection());
            }
            catch (MongoSodaException | SQLException | RuntimeException e) {
                // A failed attach detaches again, so the cursor never keeps a half-attached
                // handler.
                detach();
                throw e;
            }
        }
    }
    
    private boolean isInvalidationError(SQLException e) {
        return e.getErrorCode() == 942;
    }
    
    @Override
    public BsonDocument nextInternal() throws MongoSodaException {
        /* 
        * Acquire the current row.
        * If at the end of the result set, return null.
        * On an invalidation error, return a synthetic event which
        * identifies the last seen log position.
        */
        if (!hasNext()) {
            return null;
        }
        if (rsState == RsState.NEXT_INVALID) {
            rsState = RsState.INVALID;
            return invalidEvent();
        }
        try {
            OracleJsonDatum data = rs.getObject(1, OracleJsonDatum.class);
            BsonDocument bdoc = toBsonDocument(data);
            BsonDocument logiddoc = (BsonDocument)bdoc.get("_id");
            if (logiddoc == null || (!logiddoc.containsKey("_data"))) {
                throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_MISSING_ID.get());
            }
            String logidstr = logiddoc.getString("_data").getValue();
            LogId logId = LogId.parse(logidstr, factory);
            // maxLogId only moves forward, so an out-of-order row cannot move the resume point
            // back.
            if (logId.compareTo(maxLogId) > 0) {
                maxLogId = logId;
            }
            rsState = RsState.CALL_NEXT;
            return bdoc;
        }
        catch (SQLException e) {
            if (isInvalidationError(e)) {
                detach();
                rsState = RsState.INVALID;
                return invalidEvent();
            }
            throw MongoSodaException.fromSqlException(e);
        }
    }

    private BsonDocument invalidEvent() {
        BsonDocument doc = new BsonDocument();

        // The synthetic id holds the SCN and XCN of the last
        // seen log position, marked as invalid.
        doc.put("_id", new BsonDocument("_data", new BsonString(encode(true))));
        long scn = maxLogId.commitScn();
        // The upper 32 bits of the SCN become the timestamp seconds and the lower 32 the
        // increment; SCN 0x100000005 gives time 1, increment 5.
        BsonTimestamp clusterTime = new BsonTimestamp((int)(scn >>> 32), (int)scn);
        doc.put("clusterTime", clusterTime);
        doc.put("operationType", new BsonString("invalidate"));
        return doc;
    }
    
    /** The last seen log position as hex OSON {scn, xcn[, invalid]}. */
    private String encode(boolean invalid) {
        OracleJsonObject obj = factory.createObject();
        obj.put("scn", maxLogId.commitScn());
        obj.put("xcn", maxLogId.xcn());
        if (invalid) {
            obj.put("invalid", true);
        }

        ByteArrayOutputStream oson = new ByteArrayOutputStream();
        OracleJsonGenerator gen = factory.createJsonBinaryGenerator(oson);
        gen.write(obj);
        gen.close();
        return ByteArray.rawToHex(oson.toByteArray());
    }

    private BsonDocument toBsonDocument(OracleJsonDatum datum) 
        throws MongoSodaException 
    {
        BasicOutputBuffer outBuffer = new BasicOutputBuffer();
        BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
        byte[] oson = datum.shareBytes();
        OracleJsonParser parser = factory.createJsonBinaryParser(ByteBuffer.wrap(oson));
        BsonOsonCodecFactory.writeEvents(parser, writer, true);
        parser.close();
        // Copy the top-level fields, decoding clusterTime from
        // its "{i: , t: }" format into a BsonTimestamp.
        RawBsonDocument doc = new RawBsonDocument(outBuffer.toByteArray());
        BsonDocument doc2 = new BsonDocument();
        for(Map.Entry<String,BsonValue> e : doc.entrySet()) {
            String key = e.getKey();
            BsonValue value = decodeClusterTime(key, e.getValue());
            doc2.put(key, value);
        }
        return doc2;
    }
    
    private BsonValue decodeClusterTime(String key, BsonValue value) {
        // Only an exact two-field document with Int32 "t" (seconds) and "i" (increment) becomes a
        // BsonTimestamp; any other shape passes through unchanged.
        if ("clusterTime".equals(key) && value.isDocument()) {
            BsonDocument doc = value.asDocument();
            if (doc.size() == 2 && doc.containsKey("i") && doc.containsKey("t")) {
                BsonValue i = doc.get("i");
                BsonValue t = doc.get("t");
                if (i == null || t == null || !(i.isInt32() && t.isInt32())) {
                    return value;
                }
                return new BsonTimestamp(t.asInt32().intValue(), i.asInt32().intValue());
            }
            return value;
        }
        return value;
    }
    
    @Override
    protected void closeInternal() throws IOException {
        try {
            // Closing the statement also closes its current result set under JDBC rules.
            if (pstmt != null) {
                pstmt.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void setPrefetch(int prefetch) throws MongoSodaException {
        try {
            if (rs != null) {
                // A prefetch of zero or less uses the configured default; while detached there is
                // no result set and nothing changes.
                rs.setFetchSize(prefetch > 0 ? prefetch : conf().getCursorPrefetch());
            }
        } catch(SQLException e) {
            throw new MongoSodaException(e);
        }
    }

    private MongoConfiguration conf() {
        return sqlStage.getContext().getConfiguration();
    }
    
    /**
     * Returns the resume token of the last seen log position: the token given or read, else
     * (the position of the initial max query) encoded as an event's.
     */
    public String getMaxLogId() {
        // The token of an invalidate event is never stored here.
        return maxLogId.source() != null ? maxLogId.source() : encode(false);
    }
}
