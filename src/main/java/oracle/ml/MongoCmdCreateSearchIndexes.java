/*
 * Handles the createSearchIndexes command by turning one vectorSearch index spec into a temporary
 * vectorizer preference and a hybrid vector index on the collection's content column. executeCmd
 * resolves the collection, creating it if it is absent, and requires a native collection table.
 * createSearchIndexes then validates the spec. createPreference sends a JSON payload to
 * DBMS_VECTOR_CHAIN.CREATE_PREFERENCE under a random name, and createVectorSearchIndex issues
 * CREATE HYBRID VECTOR INDEX naming that preference. dropPreference runs afterwards in a finally
 * block, whether or not the index was created.
 */
package oracle.ml;

import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleTypes;
import oracle.ml.agg.SQLStageBuilder;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Implement the MongoDB command createSearchIndexes.
 * Only "vectorSearch" index definition is supported.
 */
public class MongoCmdCreateSearchIndexes extends MongoCmd {

    /**
     * Maps each accepted "similarity" string to the distance keyword written into the preference
     * payload; for example "dotProduct" yields "DOT". convertToDistance matches these strings
     * exactly, so case matters.
     */
    private enum Similarity {

        MANHATTAN("oraManhattan", "MANHATTAN"),
        EUCLIDEAN("euclidean", "EUCLIDEAN"),
        COSINE("cosine", "COSINE"),
        DOTPRODUCT("dotProduct", "DOT"),
        L2SQUARED("oraL2Squared", "L2_SQUARED"),
        EUCLIDEANSQUARED("oraEuclideanSquared", "EUCLIDEAN_SQUARED");

        private String name;
        private String distance;

        Similarity(String name, String distance) {
            this.name = name;
            this.distance = distance;
        }

        private String getName() {
            return name;
        }

        private String getDistance() {
            return distance;
        }
    }

    private static final Logger LOG = Logger.getLogger(MongoCmdCreateSearchIndexes.class.getName());

    public MongoCmdCreateSearchIndexes() {
        super(MongoCmd.CmdType.CREATESEARCHINDEXES);
    }

    public MongoCmdCreateSearchIndexes(MongoContext ctx) {
        super(ctx, MongoCmd.CmdType.CREATESEARCHINDEXES);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_CREATESEARCHINDEXES.get());
        bldr.startExample();
        bldr.addArgument("createSearchIndexes", "<collection name>");
        bldr.addArgument("indexes", "[ <index spec>, ... ]", false);
        bldr.endExample();
        bldr.addText("\n\nIndex spec:");
        bldr.startExample();
        bldr.addArgument("name", "<index name>", false);
        bldr.addArgument("type", "vectorSearch", false);
        bldr.addArgument("definition", "<search index definition>", false);
        bldr.endExample();
        bldr.addText("\n\nSearch index definition:");
        bldr.startExample();
        bldr.addArgument("fields", "[ <vector field>, ... ]", false);
        bldr.endExample();
        bldr.addText("\n\nVector field:");
        bldr.startExample();
        bldr.addArgument("type", "vector", false);
        bldr.addArgument("path", "<field to index>", false);
        bldr.addArgument("similarity", "euclidean|cosine|dotProduct|oraManhanttan|oraL2Squared|oraEuclideanSquared", false);
        bldr.endExample();
    }

    /**
     * The command permission is checked before setCollection; the second check applies only on the
     * path that creates a missing collection. A collection that is not a native collection table
     * is rejected before any SQL runs, and the body is filled only after index creation returns.
     */
    @Override
    public void executeCmd(String dbName,  BsonDocument cmd, List<BsonDocument> docseq)
            throws MongoSodaException
    {
        initializeHandler(dbName);
        String collName = getStringValue(cmd, subType.getName(), true);
        checkPermission(collName, 4398046511104L);
        if (!sodaHandler.setCollection(collName, subType.getName())) {
            // creating the missing collection needs an additional privilege
            checkPermission(collName, 1024L);
            sodaHandler.forceCreate(subType.getName());
        }
        if (!sodaHandler.isNativeCollectionTable()) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_VECTOR_COLL);
        }
        try {
            createSearchIndexes(cmd, dbName, collName);
        } catch (MongoSodaException e) {
            MongoSodaException e2 =
                    new MongoSodaException(e.getErrorMessage(), 67);
            e2.initCause(e);
            throw e2;
        }
        BsonDocument body = response.initBody();
        // "ok" is returned as a double
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * Exactly one index spec is accepted: an empty list and a two-element list both fail. The
     * configuration's allowPreview takes precedence; otherwise only a true "preview" boolean in
     * the definition lets the command proceed.
     */
    private void createSearchIndexes(BsonDocument cmd, String dbName, String collName)
            throws MongoSodaException
    {
        BsonArray indexes = getArrayField(cmd, "indexes", true);
        if (indexes.size() != 1) {
            throw buildException(MongoMessage.RR_MULTI_VECTOR_INDEXES);
        }
        // indexes is a list of search index definitions
        BsonValue val = indexes.get(0);
        if (!val.isDocument()) {
            throw buildException(MongoMessage.RR_INVALID_TYPE, "indexes",
                    val.getBsonType().toString());
        }
        BsonDocument indexSpec = val.asDocument();

        BsonDocument indexDef = getDocumentField(indexSpec, "definition", true);
        boolean preview = ctx.getConfiguration().allowPreview();
        if (!preview && indexDef.containsKey("preview")) {
            preview = getBooleanValue(indexDef, "preview");
        }
        if (!preview) {
            throw buildException(MongoMessage.EX_BAD_COMMAND, "createSearchIndexes");
        }

        // The name defaults to "default" and is always qualified through prependCollectionName, so
        // equal names given on different collections do not produce the same index name.
        String indexName = "default";
        if (indexSpec.containsKey("name")) {
            indexName = getStringValue(indexSpec, "name", true);
        }
        indexName = MongoSodaHandler.prependCollectionName(collName, indexName);

        // The type defaults to "search", so a spec that omits "type" fails the vectorSearch check
        // below.
        String type = "search";
        if (indexSpec.containsKey("type")) {
            type = getStringValue(indexSpec, "type", true);
        }
        if (!type.equals("vectorSearch")) {
            throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "type", type);
        }

        BsonArray fields = getArrayField(indexDef, "fields", true);
        if (fields.isEmpty()) {
            throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "fields", subType.getName());
        }
        // The preference is created before the try block, so a failure there leaves nothing to
        // drop. Once it exists, the finally block drops it even if index creation throws, and a
        // failed drop is only logged so it cannot hide the outcome of index creation.
        Connection conn = sodaHandler.getConnection();
        String prefName = createPreference(conn, fields);
        try {
            createVectorSearchIndex(conn, collName, indexName, prefName);
        } finally {
            try {
                dropPreference(conn, prefName);
            } catch (MongoSodaException e) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("Failed to cleanup preference" +
                            " after vector index creation.");
                }
            }
        }
    }

    /**
     * Every field must be a document with a non-empty path and type "vector". All fields that give
     * a similarity must map to the same distance: "cosine" with "cosine" passes, while "cosine"
     * with "euclidean" throws. Fields without a similarity are allowed, and if none gives one, the
     * payload has no "distance" key.
     */
    private String createPreference(Connection conn, BsonArray fields)
            throws MongoSodaException
    {
        BsonDocument payload = new BsonDocument();

        BsonArray paths = new BsonArray();
        List<String> vectorPaths = new ArrayList<String>();
        String distance = null;
        for (int i = 0; i < fields.size(); i++) {
            // check field type and availability of similarity
            if (!fields.get(i).isDocument()) {
                throw buildException(MongoMessage.RR_INVALID_TYPE, "fields",
                        fields.get(i).getBsonType().toString());
            }
            BsonDocument field = fields.get(i).asDocument();
            String type = getStringValue(field, "type", true);
            String path = getStringValue(field, "path", true);
            if (path.isEmpty()) {
                throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "path", path);
            }

            String similarity = getStringValue(field, "similarity", false);
            if (similarity != null) {
                // The similarity check comes before the type check, so a non-vector field that
                // carries a similarity gets the similarity-specific error rather than the generic
                // field-type error.
                if (!type.equals("vector")) {
                    throw buildException(MongoMessage.RR_INVALID_FIELD_SIMILARITY);
                }
                String fieldDistance = convertToDistance(similarity);
                if (distance == null) {
                    distance = fieldDistance;
                } else if (!fieldDistance.equals(distance)) {
                    throw buildException(MongoMessage.RR_MULTI_SIMILARITY_UNSUPPORTED);
                }
            }

            if (type.equals("vector")) {
                vectorPaths.add(path);
            } else {
                throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "fields.type", type);
            }
        }

        // All vector paths are converted to SQL path expressions and collected into a single
        // VECTOR entry under "paths"; if the list is empty, "paths" is sent as an empty array.
        if (!vectorPaths.isEmpty()) {
            BsonDocument pathDef = new BsonDocument();
            pathDef.put("type", new BsonString("VECTOR"));
            BsonArray pathList = new BsonArray();
            for (String path : vectorPaths) {
                pathList.add(new BsonString(SQLStageBuilder.convertToPathExpr(path)));
            }
            pathDef.put("path_list", pathList);
            paths.add(pathDef);
        }

        payload.put("paths", paths);
        if (distance != null) {
            payload.put("distance", new BsonString(distance));
        }

        // The generated name is quoted as an identifier inside the single-quoted PL/SQL literal,
        // so the same text must be used again when the index refers to the preference and when it
        // is dropped.
        String prefName = getPreferenceName();
        StringBuilder sql = new StringBuilder();
        sql.append("BEGIN\n");
        sql.append("DBMS_VECTOR_CHAIN.CREATE_PREFERENCE('");
        SQLStageBuilder.appendDoubleQuotedIdentifier(prefName, sql);
        sql.append("', ").append("DBMS_VECTOR_CHAIN.VECTORIZER, ?);");
        sql.append("\nEND;");
        try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
            // The payload is passed as a bind parameter, converted to an OSON value and typed as
            // JSON, rather than spliced into the SQL text.
            OracleJsonValue bind = SQLStageBuilder.convertBsonValueToOsonValue(payload, sodaHandler);
            // bound as the JSON SQL type
            stmt.setObject(1, bind, OracleTypes.JSON);
            stmt.execute();
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        }

        return prefName;
    }

    /**
     * The 16 UUID bytes are Base64-encoded: 16 bytes form 6 three-byte groups (the last one
     * partial), which gives 24 characters ending in "==". The standard alphabet can also produce
     * '+' and '/', which is why callers always quote the name as an identifier.
     */
    private String getPreferenceName() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());
        return Base64.getEncoder().encodeToString(buf.array());
    }

    /**
     * DDL cannot bind identifiers, so the statement is built as text. The index and preference
     * names go through appendDoubleQuotedIdentifier, the table name is wrapped in plain double
     * quotes, and the column name is appended as the handler returns it.
     */
    private void createVectorSearchIndex(Connection conn, String collName, String indexName,
            String prefName) throws MongoSodaException
    {
        String tableName = sodaHandler.getDbObjectName();
        String columnName = sodaHandler.getContentColumnName();
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE HYBRID VECTOR INDEX ");
        SQLStageBuilder.appendDoubleQuotedIdentifier(indexName, sql);
        sql.append(" ON \"").append(tableName).append("\"(").append(columnName).append(")");
        sql.append(" PARAMETERS('VECTORIZER ");
        SQLStageBuilder.appendDoubleQuotedIdentifier(prefName, sql);
        sql.append(" SEARCH_ON TEXT ')");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql.toString());
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Returns null for null input. Otherwise it returns the distance of the enum entry whose name
     * matches exactly, and an unknown value throws an invalid-value error that names "similarity".
     */
    private String convertToDistance(String similarity) throws MongoSodaException {
        if (similarity == null) {
            return null;
        }
        for (Similarity sim: Similarity.values()) {
            if (similarity.equals(sim.getName())) {
                return sim.getDistance();
            }
        }
        throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "similarity", similarity);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdCreateSearchIndexes(ctx);
    }

    /**
     * Quotes the name the same way createPreference does, so the drop targets the same preference
     * that was created.
     */
    protected void dropPreference(Connection conn, String prefName) throws MongoSodaException {
        StringBuilder sql = new StringBuilder();
        sql.append("BEGIN\n");
        sql.append("DBMS_VECTOR_CHAIN.DROP_PREFERENCE('");
        SQLStageBuilder.appendDoubleQuotedIdentifier(prefName, sql);
        sql.append("');\nEND;");
        try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
            stmt.execute();
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        }
    }
}
