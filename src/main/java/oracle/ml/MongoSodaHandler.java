package oracle.ml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.common.MetricsCollector;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonParser.Event;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

/**
 * The document store of one database (a schema) over its own connection in that schema: the
 * current collection and its metadata, read from the catalog (USER_SODA_COLLECTIONS: the object
 * type, the table or view and its schema, and the JSON descriptor naming the key and content
 * columns), and the document operations on it. Documents go to the database in its binary JSON; a
 * filter is a query-by-example document (MongoSodaFilter) that oracle.json.parser.AndORTree turns
 * into SQL.
 * <p>
 * Object types: "TABLE" (a collection table with key, content and metadata columns), "JSON
 * COLLECTION TABLE" and "JSON COLLECTION VIEW" (native collections, whose key is derived from the
 * document's _id), "DUALITY VIEW".
 */
public class MongoSodaHandler {
    public static final String DEFAULT_KEY_COLUMN = "ID";
    public static final String DEFAULT_CONTENT_COLUMN = "DATA";
    public static final String DEFAULT_CREATED_COLUMN = "CREATED_ON";
    public static final String DEFAULT_MODIFIED_COLUMN = "LAST_MODIFIED";
    public static final String DEFAULT_VERSION_COLUMN = "VERSION";

    private static final String NATIVE_TABLE = "JSON COLLECTION TABLE";

    /** A collection's entry in the catalog, and when it was read. */
    private record Metadata(String objectType, String schema, String table, String keyColumn, String keyType,
                            String keyMethod, String contentColumn, String contentType, long readAt) {
    }

    /** The statement a handler runs, as the manager's busy database that cancelOperation stops. */
    private record BusyStatement(Statement statement) implements OracleDatabase {
    }

    private final String dbName;
    private final Connection conn;
    private final Map<String, Metadata> cache = new HashMap<>();
    private MongoSodaManager manager;
    private long cacheTimeout = 60000;
    private String collection;
    private Metadata meta;
    private int cursors;
    private boolean closing;

    public MongoSodaHandler(MongoSharedServices shared, MetricsCollector metrics, MongoSodaManager manager,
                            String db) throws MongoSodaException {
        this.manager = manager;
        this.dbName = db;
        try {
            conn = shared.getConnection();
            // a statement names the database's tables unqualified ($out, $merge, a search index)
            try {
                conn.setSchema(getSchemaName());
            } catch (SQLException e) {
                try {
                    conn.close();
                } catch (SQLException suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    public MongoSodaManager getManager() {
        return manager;
    }

    public void attachManager(MongoSodaManager manager) {
        this.manager = manager;
    }

    public Connection getConnection() {
        return conn;
    }

    public MongoAccessLog.RequestLog getRequestLog() {
        return manager.getContext().getRequestLog();
    }

    public int getDbMajorVersion() {
        return manager.getDbMajorVersion();
    }

    public int getDbMinorVersion() {
        return manager.getDbMinorVersion();
    }

    public int getCompatible() {
        return manager.getCompatible();
    }

    /** The database name this handler was made for. */
    public String getDefaultDbName() {
        return dbName;
    }

    public String getAccountName() {
        return dbName;
    }

    /** The schema of the database: a name in lower case stands for the upper case schema. */
    public String getSchemaName() {
        return dbName.equals(dbName.toLowerCase(Locale.ROOT)) ? dbName.toUpperCase(Locale.ROOT) : dbName;
    }

    /** Milliseconds the metadata of a collection is used before it is read again. */
    public void setCacheTimeout(long cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    /**
     * Makes the collection the current one and reads its metadata (or takes it from the cache).
     * @param cmd the command naming the collection, for the error of an empty name (null: internal)
     * @return whether the collection exists
     */
    public boolean setCollection(String name, String cmd) throws MongoSodaException {
        if (name == null || name.isEmpty()) {
            throw cmd == null ? MongoSodaException.buildException(MongoMessage.RR_EMPTY_COLL_NAME)
                : MongoSodaException.buildException(MongoMessage.RR_EMPTY_ARGUMENT, cmd, cmd);
        }
        collection = name;
        meta = cache.get(name);
        if (meta == null || System.currentTimeMillis() - meta.readAt() >= cacheTimeout) {
            meta = readMetadata(name);
            if (meta != null) {
                cache.put(name, meta);
            } else {
                cache.remove(name);
            }
        }
        return meta != null;
    }

    private Metadata readMetadata(String name) throws MongoSodaException {
        try (PreparedStatement stmt = conn.prepareStatement(
                 "select OBJECT_TYPE, OBJECT_SCHEMA, OBJECT_NAME, JSON_DESCRIPTOR from USER_SODA_COLLECTIONS "
                 + "where OBJECT_SCHEMA = ? and URI_NAME = ?")) {
            stmt.setString(1, getSchemaName());
            stmt.setString(2, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                JsonObject descriptor = Json.createReader(new StringReader(rs.getString(4))).readObject();
                JsonObject key = descriptor.getJsonObject("keyColumn");
                JsonObject content = descriptor.getJsonObject("contentColumn");
                return new Metadata(rs.getString(1), rs.getString(2), rs.getString(3), key.getString("name"),
                                    key.getString("sqlType", "VARCHAR2"), key.getString("assignmentMethod", "UUID"),
                                    content.getString("name"), content.getString("sqlType", "BLOB"),
                                    System.currentTimeMillis());
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    public String getCollection() {
        return collection;
    }

    public boolean isCollectionExists() {
        return meta != null;
    }

    public String getDbObjectName() {
        return meta == null ? null : meta.table();
    }

    public String getDBObjectSchemaName() {
        return meta == null ? null : meta.schema();
    }

    public String getKeyColumnName() {
        return meta == null ? null : meta.keyColumn();
    }

    public String getContentColumnName() {
        return meta == null ? null : meta.contentColumn();
    }

    /** The SQL type of the key column, as VARCHAR2 or RAW. */
    public String getKeyColumnType() {
        return meta == null ? null : meta.keyType();
    }

    /** How keys are assigned, as EMBEDDED_OID (from the document's _id), UUID or CLIENT. */
    public String getKeyAssignmentMethod() {
        return meta == null ? null : meta.keyMethod();
    }

    public boolean isNativeCollectionTable() {
        return meta != null && NATIVE_TABLE.equals(meta.objectType());
    }

    /** A native collection: a JSON collection table or view. */
    public boolean isCollectionNative() {
        return meta != null && meta.objectType().startsWith("JSON COLLECTION");
    }

    public boolean isCollectionDualityViewBased() {
        return meta != null && "DUALITY VIEW".equals(meta.objectType());
    }

    /** A duality view, or a native collection, whose key column is materialized from the _id. */
    public boolean isCollectionDualvBasedOrMatColumn() {
        return isCollectionDualityViewBased() || isCollectionNative();
    }

    /** Whether the content column has the JSON type, whose filters compare strictly by type. */
    public boolean isCollectionJson23() {
        return meta != null && "JSON".equals(meta.contentType());
    }

    /** The optimizer hint that a command's hint names as {$native: "hint"}, or null. */
    public String getOracleHint(BsonValue hint) {
        if (hint != null && hint.isDocument() && hint.asDocument().get("$native") instanceof BsonString text) {
            return text.getValue();
        }
        return null;
    }

    public static String prependCollectionName(String collection, String name) {
        return "$ora:" + collection + "." + name;
    }

    /** Creates the collection that the last setCollection named. */
    public void forceCreate(String cmd) throws MongoSodaException {
        if (collection == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_ARGUMENT, "collection", cmd);
        }
        createCollection(collection, null);
    }

    /**
     * Creates the collection (dbms_soda.create_collection) and makes it the current one.
     * @param metadata its JSON descriptor, null for the default: from version 23.4 on a JSON
     *        collection table, before it a table with key, content, creation, modification and
     *        version columns
     */
    public void createCollection(String name, String metadata) throws MongoSodaException {
        if (metadata == null) {
            JsonObjectBuilder descriptor = Json.createObjectBuilder().add("schemaName", getSchemaName())
                .add("tableName", name);
            boolean nativeTable = getDbMajorVersion() > 23 || (getDbMajorVersion() == 23 && getDbMinorVersion() > 3);
            if (nativeTable) {
                descriptor.add("native", true)
                    .add("keyColumn", Json.createObjectBuilder().add("name", "RESID").add("sqlType", "RAW")
                         .add("assignmentMethod", "EMBEDDED_OID"))
                    .add("contentColumn", Json.createObjectBuilder().add("name", DEFAULT_CONTENT_COLUMN)
                         .add("sqlType", "JSON"));
            } else {
                descriptor.add("keyColumn", Json.createObjectBuilder().add("name", DEFAULT_KEY_COLUMN)
                         .add("sqlType", "VARCHAR2").add("assignmentMethod", "EMBEDDED_OID"))
                    .add("contentColumn", Json.createObjectBuilder().add("name", DEFAULT_CONTENT_COLUMN)
                         .add("sqlType", "JSON"))
                    .add("creationTimeColumn", Json.createObjectBuilder().add("name", DEFAULT_CREATED_COLUMN))
                    .add("lastModifiedColumn", Json.createObjectBuilder().add("name", DEFAULT_MODIFIED_COLUMN))
                    .add("versionColumn", Json.createObjectBuilder().add("name", DEFAULT_VERSION_COLUMN));
            }
            metadata = descriptor.build().toString();
        }
        call("declare c soda_collection_t; begin c := dbms_soda.create_collection(?, ?); end;", name, metadata);
        cache.remove(name);
        setCollection(name, null);
    }

    public void dropCollection(String name) throws MongoSodaException {
        call("declare n number; begin n := dbms_soda.drop_collection(?); end;", name);
        cache.remove(name);
        if (name.equals(collection)) {
            meta = null;
        }
    }

    private void call(String block, String... args) throws MongoSodaException {
        try (CallableStatement stmt = conn.prepareCall(block)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setString(i + 1, args[i]);
            }
            busy(stmt, stmt::execute);
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * The document in the database's binary JSON.
     * @param key when not null, the document's _id
     * @param checkNames whether to reject field names that start with $, as a stored document may
     *        not hold (a filter does)
     */
    public OracleDocument bsonToOsonDocument(BsonDocument doc, BsonValue key, boolean checkNames)
        throws MongoSodaException {
        if (key != null) {
            doc = doc.clone();
            doc.put("_id", key);
        }
        if (checkNames) {
            checkNames(doc);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OracleJsonGenerator gen = manager.getJsonFactory().createJsonBinaryGenerator(bytes);
        BsonOsonCodecFactory.writeValue(doc, gen);
        gen.close();
        return new OsonDocument(bytes.toByteArray(), manager.getJsonFactory());
    }

    /** The document in the form the collection stores (binary JSON). */
    public OracleDocument convertBsonToDocument(BsonDocument doc, BsonValue key, boolean checkNames)
        throws MongoSodaException {
        return bsonToOsonDocument(doc, key, checkNames);
    }

    private static void checkNames(BsonValue value) throws MongoSodaException {
        if (value.isDocument()) {
            for (Map.Entry<String, BsonValue> member : value.asDocument().entrySet()) {
                if (member.getKey().startsWith("$")) {
                    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
                }
                checkNames(member.getValue());
            }
        } else if (value.isArray()) {
            for (BsonValue item : value.asArray()) {
                checkNames(item);
            }
        }
    }

    /**
     * Selects the documents of the current collection that match, in the filter's order, and locks
     * them when asked to.
     * @param key when not null, the key of the one document to select
     * @param filter a query-by-example document, null for all
     * @param keys when not null, the keys among which to select
     * @param skip documents to pass over first
     * @param limit the most documents to return, 0 for all
     * @return a cursor over the documents, holding the handler's connection until closed
     */
    public MongoCursor lockDocuments(String key, OracleDocument filter, List<String> keys, int skip, int limit,
                                     boolean lock, BsonValue hint) throws MongoSodaException {
        StringBuilder sql = new StringBuilder("select ");
        appendHint(sql, hint);
        sql.append(quote(current().keyColumn())).append(", ").append(quote(meta.contentColumn()))
            .append(" from ").append(table());
        List<String> binds = new ArrayList<>();
        AndORTree tree = appendWhere(sql, filter, key, keys, binds);
        if (tree != null && tree.hasOrderBy()) {
            sql.append(" order by ");
            try {
                tree.appendFilterSpecOrderBy(sql, meta.contentColumn(), null);
            } catch (QueryException e) {
                throw new MongoSodaException(e);
            }
        }
        if (lock) {
            sql.append(" for update");
        }
        PreparedStatement stmt = null;
        try {
            stmt = prepare(sql, tree, binds);
            if (limit > 0) {
                stmt.setMaxRows(skip + limit);
            }
            ResultSet rs = busy(stmt, stmt::executeQuery);
            for (int i = 0; i < skip && rs.next(); i++) {
                // skipped
            }
            return new RowCursor(stmt, rs);
        } catch (SQLException e) {
            close(stmt);
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * A cursor over the rows of a query that has run on this handler's connection, whose last
     * column holds the documents (a first column of two holds their keys); it closes the statement.
     * @param returned whether to read the rows that the statement's returning clause gave
     * @return the cursor, or null, with the statement closed, for a statement that gave no rows
     *         (an insert or merge)
     */
    public MongoCursor openCursor(PreparedStatement stmt, boolean returned) throws MongoSodaException {
        try {
            ResultSet rs = returned ? ((OraclePreparedStatement) stmt).getReturnResultSet() : stmt.getResultSet();
            if (rs == null) {
                close(stmt);
                return null;
            }
            return new RowCursor(stmt, rs);
        } catch (SQLException e) {
            close(stmt);
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * Deletes the documents of the current collection that match the filter (all for null) and,
     * when key is not null, have that key.
     * @return the number deleted
     */
    public int deleteDocuments(OracleDocument filter, String key, BsonValue hint) throws MongoSodaException {
        StringBuilder sql = new StringBuilder("delete ");
        appendHint(sql, hint);
        current();
        sql.append("from ").append(table());
        List<String> binds = new ArrayList<>();
        AndORTree tree = appendWhere(sql, filter, key, null, binds);
        PreparedStatement stmt = null;
        try {
            stmt = prepare(sql, tree, binds);
            return busy(stmt, stmt::executeUpdate);
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        } finally {
            close(stmt);
        }
    }

    /** Deletes the document with the key; returns 1, or 0 when there is none. */
    public int deleteDocument(String key) throws MongoSodaException {
        return deleteDocuments(null, key, null);
    }

    /**
     * Appends the where clause: the filter's condition, the key, the keys given and those of the
     * filter ($id). Adds the keys' binds, which follow the filter's.
     */
    private AndORTree appendWhere(StringBuilder sql, OracleDocument filter, String key, List<String> keys,
                                  List<String> binds) throws MongoSodaException {
        List<String> conditions = new ArrayList<>();
        AndORTree tree = null;
        if (filter != null) {
            try {
                tree = AndORTree.createTree(filter.getContentAs(JsonObject.class), isCollectionJson23(),
                                            isCollectionDualityViewBased());
                tree.generateJsonExists();
                if (tree.hasFilterSpec()) {
                    StringBuilder spec = new StringBuilder();
                    tree.appendFilterSpec(spec, false, meta.contentColumn(), null, isTreatAvailable(), true,
                                          manager.getJsonFactory());
                    conditions.add(spec.toString());
                }
            } catch (QueryException | OracleException e) {
                throw new MongoSodaException(e);
            }
        }
        if (key != null) {
            conditions.add(quote(meta.keyColumn()) + " = ?");
            binds.add(key);
        }
        List<Iterable<String>> in = new ArrayList<>();
        if (keys != null) {
            in.add(keys);
        }
        if (tree != null && tree.hasKeys()) {
            in.add(tree.getKeys());
        }
        for (Iterable<String> list : in) {
            StringBuilder marks = new StringBuilder();
            for (String k : list) {
                marks.append(marks.length() == 0 ? "?" : ", ?");
                binds.add(k);
            }
            conditions.add(quote(meta.keyColumn()) + " in (" + marks + ")");
        }
        if (!conditions.isEmpty()) {
            sql.append(" where ").append(String.join(" and ", conditions));
        }
        return tree;
    }

    private PreparedStatement prepare(StringBuilder sql, AndORTree tree, List<String> binds) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql.toString());
        int index = tree == null ? 0 : tree.bind((OraclePreparedStatement) stmt, 0, null);
        for (String bind : binds) {
            stmt.setString(++index, bind);
        }
        return stmt;
    }

    private interface Run<T> {
        T run() throws SQLException;
    }

    /** Runs the statement as the manager's busy database, so that cancelOperation can stop it. */
    private <T> T busy(Statement stmt, Run<T> run) throws SQLException {
        manager.setBusyDatabase(new BusyStatement(stmt));
        try {
            return run.run();
        } finally {
            manager.setBusyDatabase(null);
        }
    }

    /** Stops the statement that the busy database runs; false when there is none. */
    public static boolean cancelOperation(OracleDatabase db) {
        if (!(db instanceof BusyStatement)) {
            return false;
        }
        try {
            ((BusyStatement) db).statement().cancel();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private boolean isTreatAvailable() {
        return getDbMajorVersion() > 23 || (getDbMajorVersion() == 23 && getDbMinorVersion() != 2);
    }

    private void appendHint(StringBuilder sql, BsonValue hint) throws MongoSodaException {
        String text = getOracleHint(hint);
        if (text != null) {
            if (text.contains("/*") || text.contains("*/")) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_AGG_HINT, text);
            }
            sql.append("/*+ ").append(text).append(" */ ");
        }
    }

    /** The current collection's metadata; an error when it does not exist. */
    private Metadata current() throws MongoSodaException {
        if (meta == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_COLL_NOT_FOUND, collection);
        }
        return meta;
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    private String table() {
        return quote(meta.schema()) + "." + quote(meta.table());
    }

    private static void close(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            MongoSodaManager.log.warning(e.getMessage());
        }
    }

    public void startTransaction() throws MongoSodaException {
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /** Commits or rolls back, and goes back to committing each statement. */
    public void endTransaction(boolean commit) throws MongoSodaException {
        try {
            if (commit) {
                conn.commit();
            } else {
                conn.rollback();
            }
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /** A cursor now uses the connection. */
    public void attachCursor() {
        cursors++;
    }

    /** A cursor no longer uses the connection; the last one closes it after close(). */
    public void closeCursor() {
        cursors--;
        if (closing && cursors <= 0) {
            close();
        }
    }

    /** Closes the connection, or once its cursors are closed. */
    public void close() {
        closing = true;
        if (cursors <= 0) {
            try {
                conn.close();
            } catch (SQLException e) {
                MongoSodaManager.log.warning(e.getMessage());
            }
        }
    }

    /** A cursor over the rows (key, content), or (content), of a query. */
    private final class RowCursor extends MongoCursor {
        private final PreparedStatement stmt;
        private final ResultSet rs;
        private final int columns;
        private Boolean pending;

        /** Uses the connection from now on (attachCursor). */
        RowCursor(PreparedStatement stmt, ResultSet rs) throws SQLException {
            super(manager.assignCursor(), collection, MongoSodaHandler.this);
            this.stmt = stmt;
            this.rs = rs;
            columns = rs.getMetaData().getColumnCount();
            attachCursor();
        }

        @Override
        public boolean hasNext() throws MongoSodaException {
            try {
                if (pending == null) {
                    pending = rs.next();
                }
                return pending;
            } catch (SQLException e) {
                throw MongoSodaException.fromSqlException(e);
            }
        }

        @Override
        protected BsonDocument nextInternal() throws MongoSodaException {
            if (!hasNext()) {
                return null;
            }
            pending = null;
            try {
                lastKey = columns > 1 ? rs.getString(1) : null;
                OracleJsonDatum content = rs.getObject(columns, OracleJsonDatum.class);
                BasicOutputBuffer buffer = new BasicOutputBuffer();
                OracleJsonParser parser = manager.getJsonFactory()
                    .createJsonBinaryParser(ByteBuffer.wrap(content.shareBytes()));
                BsonOsonCodecFactory.writeEvents(parser, new BsonBinaryWriter(buffer), true);
                return new RawBsonDocument(buffer.toByteArray());
            } catch (SQLException e) {
                throw MongoSodaException.fromSqlException(e);
            }
        }

        @Override
        protected void closeInternal() throws IOException {
            try {
                stmt.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * A document in binary JSON. Its content as a jakarta.json JsonObject shows the values that
     * JSON text has no type for as objects: an identifier as {"$oid": hex}, other binary as
     * {"$binary": hex}, a timestamp as {"$date": ISO-8601 UTC}, a double that is not finite as
     * its name ("NaN").
     */
    private static final class OsonDocument implements OracleDocument {
        private final byte[] content;
        private final OracleJsonFactory factory;

        OsonDocument(byte[] content, OracleJsonFactory factory) {
            this.content = content;
            this.factory = factory;
        }

        @Override
        public <T> T getContentAs(Class<T> type) throws OracleException {
            Object value;
            if (type.isAssignableFrom(JsonObject.class)) {
                OracleJsonParser parser = factory.createJsonBinaryParser(ByteBuffer.wrap(content));
                value = toJson(parser, parser.next());
            } else {
                value = factory.createJsonBinaryValue(ByteBuffer.wrap(content));
            }
            if (!type.isInstance(value)) {
                throw new OracleException("The document's content is not a " + type.getName());
            }
            return type.cast(value);
        }

        private static JsonValue toJson(OracleJsonParser parser, Event event) {
            switch (event) {
                case START_OBJECT:
                    JsonObjectBuilder object = Json.createObjectBuilder();
                    for (Event e = parser.next(); e != Event.END_OBJECT; e = parser.next()) {
                        String key = parser.getString();
                        object.add(key, toJson(parser, parser.next()));
                    }
                    return object.build();
                case START_ARRAY:
                    JsonArrayBuilder array = Json.createArrayBuilder();
                    for (Event e = parser.next(); e != Event.END_ARRAY; e = parser.next()) {
                        array.add(toJson(parser, e));
                    }
                    return array.build();
                case VALUE_STRING:
                    return Json.createValue(parser.getString());
                case VALUE_DECIMAL:
                    return Json.createValue(parser.getBigDecimal());
                case VALUE_DOUBLE:
                case VALUE_FLOAT:
                    double d = parser.getDouble();
                    return Double.isFinite(d) ? Json.createValue(d) : Json.createValue(Double.toString(d));
                case VALUE_BINARY:
                    String name = parser.getValue().asJsonBinary().isId() ? "$oid" : "$binary";
                    return Json.createObjectBuilder().add(name, ByteArray.rawToHex(parser.getBytes())).build();
                case VALUE_TIMESTAMP:
                    return Json.createObjectBuilder()
                        .add("$date", parser.getLocalDateTime().toInstant(ZoneOffset.UTC).toString()).build();
                case VALUE_TRUE:
                    return JsonValue.TRUE;
                case VALUE_FALSE:
                    return JsonValue.FALSE;
                default:
                    return JsonValue.NULL;
            }
        }
    }
}
