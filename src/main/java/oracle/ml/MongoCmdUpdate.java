package oracle.ml;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import oracle.ml.agg.AggregationUpdateBuilder;
import oracle.ml.agg.PipelineStage;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * The commands update and findAndModify, for updates given as an aggregation pipeline: each
 * update is one statement of AggregationUpdateBuilder on the collection. update changes, for each
 * of its updates, the documents that match its filter q (all with multi, else the first) by its
 * pipeline u, and answers how many; findAndModify changes the first document that matches its
 * query in the order of its sort, and answers it as it was, or with new as the statement's
 * returning clause gives it. An update given as operators is answered RR_UNSUPPORTED_OPER, an
 * upsert RR_UNSUPPORTED_UPSERT.
 */
public class MongoCmdUpdate extends MongoCmd {

    public MongoCmdUpdate(CmdType subType) {
        super(subType);
    }

    public MongoCmdUpdate(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        if (subType == CmdType.UPDATE) {
            bldr.addText(MongoMessage.HLP_UPDATE.get());
            bldr.startExample();
            bldr.addArgument(subType.getName(), "<collection name>");
            bldr.addArgument("updates", "[{q: {filter specification}, u: [<stage>, ...], multi: <boolean>}, ...]");
            bldr.addArgument("ordered", "<boolean>", true);
        } else {
            bldr.addText(MongoMessage.HLP_FINDANDMODIFY.get());
            bldr.startExample();
            bldr.addArgument(subType.getName(), "<collection name>");
            bldr.addArgument("query", "{filter specification}", true);
            bldr.addArgument("sort", "{sort specification}", true);
            bldr.addArgument("update", "[<stage>, ...]");
            bldr.addArgument("new", "<boolean>", true);
        }
        bldr.endExample();
    }

    @Override
    public MongoCmdUpdate copy(MongoContext ctx) {
        return new MongoCmdUpdate(ctx, subType);
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docSequence)
        throws MongoSodaException {
        cmd = ctx.decode(cmd);
        String collName = getStringValue(cmd, subType.getName(), true);
        ctx.getRequestLog().write("db", dbName);
        ctx.getRequestLog().write("coll", collName);
        initializeHandler(dbName);
        boolean exists = sodaHandler.setCollection(collName, subType.getName());
        if (subType == CmdType.UPDATE) {
            update(cmd, docSequence, collName, exists);
        } else {
            findAndModify(cmd, collName, exists);
        }
    }

    /**
     * Runs the updates, in one database transaction when there are several outside a session's;
     * an update that fails is answered in writeErrors, and ends an ordered command.
     */
    private void update(BsonDocument cmd, List<BsonDocument> docSequence, String collName, boolean exists)
        throws MongoSodaException {
        List<BsonDocument> updates = getDocuments(cmd, "updates", true);
        if (updates == null) {
            updates = docSequence;
        }
        if (updates == null) {
            throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "updates", subType.getName());
        }
        if (updates.isEmpty()) {
            throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "updates", subType.getName());
        }
        boolean ordered = getBooleanDefaulted(cmd, "ordered", true);
        boolean transaction = !ctx.isInTransaction() && updates.size() >= 2;
        if (transaction) {
            sodaHandler.startTransaction();
        }
        BsonDocument body = response.initBody();
        int count = 0;
        for (int pos = 0; pos < updates.size(); pos++) {
            // a document of the sequence is as immutable as the command, and the stages change theirs
            BsonDocument spec = ctx.decode(updates.get(pos));
            try {
                PipelineStage pipeline = pipeline(spec, "u");
                BsonDocument filter = MongoCmdDml.combineFilterSort(
                    MongoSodaFilter.rewrite(getDocumentField(spec, "q", true), sodaHandler, false), null, null, true);
                if (exists) {
                    count += updated(run(collName, pipeline, filter, !getBooleanDefaulted(spec, "multi", false), false,
                                         spec.get("hint")));
                }
            } catch (MongoSodaException e) {
                addError(body, pos, e);
                if (ordered) {
                    break;
                }
            }
        }
        if (transaction) {
            sodaHandler.endTransaction(true);
        }
        ctx.logAttr("n", count);
        body.put("nModified", new BsonInt32(count));
        returnCount(body, count);
    }

    /**
     * Updates the first document that matches, in a database transaction outside a session's:
     * without new, the document read and locked first is the answer.
     */
    private void findAndModify(BsonDocument cmd, String collName, boolean exists) throws MongoSodaException {
        // it only updates, and answers whole documents
        if (getBooleanDefaulted(cmd, "remove", false) || cmd.containsKey("fields")) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_OPTION, cmd.containsKey("fields") ? "fields" : "remove",
                                 subType.getName());
        }
        validateCollation(cmd, subType.getName());
        PipelineStage pipeline = pipeline(cmd, "update");
        BsonDocument query = getDocumentField(cmd, "query", false);
        BsonDocument filter = MongoCmdDml.combineFilterSort(query == null ? null
            : MongoSodaFilter.rewrite(query, sodaHandler, false), getDocumentField(cmd, "sort", false), null, true);
        boolean returnNew = getBooleanDefaulted(cmd, "new", false);
        BsonValue hint = cmd.get("hint");
        BsonDocument value = null;
        if (exists) {
            boolean transaction = !ctx.isInTransaction();
            if (transaction) {
                sodaHandler.startTransaction();
            }
            boolean done = false;
            try {
                if (!returnNew) {
                    value = first(sodaHandler.lockDocuments(null, sodaHandler.convertBsonToDocument(filter, null, false),
                                                            null, 0, 1, true, hint));
                }
                // a statement without returning clause gives no cursor, and is closed
                BsonDocument updated = first(sodaHandler.openCursor(run(collName, pipeline, filter, true, returnNew, hint),
                                                                    returnNew));
                value = returnNew ? updated : value;
                done = true;
            } finally {
                if (transaction) {
                    sodaHandler.endTransaction(done);
                }
            }
        }
        BsonDocument body = response.initBody();
        BsonDocument lastError = new BsonDocument("n", new BsonInt32(value == null ? 0 : 1));
        lastError.put("updatedExisting", BsonBoolean.valueOf(value != null));
        body.put("lastErrorObject", lastError);
        body.put("value", value == null ? BsonNull.VALUE : value);
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /** The pipeline under the field; an update given otherwise, or an upsert, is rejected. */
    private PipelineStage pipeline(BsonDocument doc, String field) throws MongoSodaException {
        BsonValue update = doc.get(field);
        if (update == null) {
            throw buildException(MongoMessage.RR_MISSING_ARGUMENT, field, subType.getName());
        }
        if (getBooleanDefaulted(doc, "upsert", false)) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_UPSERT);
        }
        if (update.isArray()) {
            return PipelineStage.createPipeline(update.asArray(), null);
        }
        if (update.isDocument() && !update.asDocument().isEmpty() && update.asDocument().getFirstKey().startsWith("$")) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_OPER, update.asDocument().getFirstKey());
        }
        throw buildException(MongoMessage.RR_INVALID_UPDATE);
    }

    /** Runs the statement of the update; the caller closes it. */
    private PreparedStatement run(String collName, PipelineStage pipeline, BsonDocument filter, boolean one,
                                  boolean returning, BsonValue hint) throws MongoSodaException {
        AggregationUpdateBuilder builder = new AggregationUpdateBuilder(sodaHandler, this, true,
            new AggregationUpdateOptions(null, one, returning, hint, false));
        return builder.build(collName, pipeline, filter).execute(sodaHandler, ctx);
    }

    /** The number of documents the statement changed; it is closed. */
    private static int updated(PreparedStatement stmt) throws MongoSodaException {
        try (stmt) {
            return stmt.getUpdateCount();
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /** The cursor's first document, or null (also for no cursor); the cursor is closed. */
    private static BsonDocument first(MongoCursor cursor) throws MongoSodaException {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.next();
        } finally {
            try {
                cursor.close();
            } catch (IOException e) {
                log.warning(e.getMessage());
            }
        }
    }
}
