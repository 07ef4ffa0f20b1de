package oracle.ml;

import java.util.List;

import oracle.ml.agg.MongoCursorChangeStream;
import oracle.ml.agg.MongoStageChangeStream;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLStageBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The commands that answer with a cursor: aggregate, which translates its pipeline into one SQL
 * statement (SQLStageBuilder), runs it and returns the first batch of its documents (a pipeline
 * that starts with $changeStream opens a change stream on it); getMore, the
 * next batch of an open cursor (a change stream's waits for a change); killCursors, which closes
 * cursors; and listDatabases, whose documents come from a cursor too. A cursor with documents
 * left stays open for getMore under its number; the number 0 tells that it is exhausted and closed.
 */
public class MongoCmdCursor extends MongoCmd {
    /** Documents of a batch when the command gives no batchSize. */
    static final int DEFAULT_BATCH_SIZE = 101;
    /** Milliseconds between the reads of a change log while a change stream's getMore waits. */
    static final long CHANGE_POLL_MS = 100;

    MongoCmdCursor(CmdType subType) {
        super(subType);
    }

    public MongoCmdCursor(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        switch (subType) {
            case AGGREGATE:
                // the catalog has no text of its own for aggregate
                bldr.addText(MongoMessage.HLP_NO_DOCUMENTATION.get());
                bldr.startExample();
                bldr.addArgument("aggregate", "<collection name>");
                bldr.addArgument("pipeline", "[<stage>, ...]");
                bldr.addArgument("cursor", "{batchSize: <number>}", true);
                bldr.addArgument("hint", "{$native: <hint>}", true);
                break;
            case GETMORE:
                bldr.addText(MongoMessage.HLP_GETMORE.get());
                bldr.startExample();
                bldr.addArgument("getMore", "<cursor id>");
                bldr.addArgument("collection", "<collection name>");
                bldr.addArgument("batchSize", "<number>", true);
                break;
            case KILLCURSORS:
                bldr.addText(MongoMessage.HLP_KILLCURSORS.get());
                bldr.startExample();
                bldr.addArgument("killCursors", "<collection name>");
                bldr.addArgument("cursors", "[<cursor id>, ...]");
                break;
            default:
                bldr.addText(MongoMessage.HLP_LISTDATABASES.get());
                bldr.startExample();
                bldr.addArgument("listDatabases", "1");
                break;
        }
        bldr.endExample();
    }

    @Override
    public MongoCmdCursor copy(MongoContext ctx) {
        return new MongoCmdCursor(ctx, subType);
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docSequence)
        throws MongoSodaException {
        switch (subType) {
            case AGGREGATE:
                aggregate(dbName, cmd);
                break;
            case GETMORE:
                getMore(dbName, cmd);
                break;
            case KILLCURSORS:
                killCursors(cmd);
                break;
            default:
                listDatabases();
                break;
        }
    }

    /** The pipeline translated by PipelineStage.build, run, and its first batch replied. */
    private void aggregate(String dbName, BsonDocument cmd) throws MongoSodaException {
        // the stages change their documents (a $project takes out its _id), which off the wire are immutable
        cmd = ctx.decode(cmd);
        BsonValue coll = cmd.get(subType.getName());
        // {aggregate: 1} runs a pipeline that reads no collection, as one starting with $documents
        String collName = coll != null && coll.isString() ? coll.asString().getValue() : null;
        BsonArray pipeline = getArrayField(cmd, "pipeline", true);
        BsonDocument options = getDocumentField(cmd, "cursor", false);
        int batchSize = options == null ? DEFAULT_BATCH_SIZE
            : BsonJsonUtils.getNumAsInt32(options, "batchSize", DEFAULT_BATCH_SIZE, true);
        cmdHint = cmd.get("hint");
        ctx.getRequestLog().write("db", dbName);
        ctx.getRequestLog().write("coll", collName);
        initializeHandler(dbName);

        PipelineStage first = PipelineStage.createPipeline(pipeline, cmdHint);
        MongoStageSQL statement = PipelineStage.build(new SQLStageBuilder(sodaHandler, this), first, collName);
        MongoCursor cursor = first instanceof MongoStageChangeStream
            ? ((MongoStageChangeStream) first).openCursor(sodaHandler, collName, statement)
            : sodaHandler.openCursor(statement.execute(sodaHandler, ctx), false);
        String ns = dbName + "." + (collName == null ? "$cmd.aggregate" : collName);
        reply(cursor, ns, "firstBatch", batchSize, true);
    }

    private void getMore(String dbName, BsonDocument cmd) throws MongoSodaException {
        BsonValue id = cmd.get(subType.getName());
        if (!id.isNumber()) {
            throw invalidType(subType.getName(), id);
        }
        String collName = getStringValue(cmd, "collection", true);
        int batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", DEFAULT_BATCH_SIZE, true);
        MongoCursor cursor = mgr.getCursor(id.asNumber().longValue());
        if (cursor == null) {
            throw buildException(MongoMessage.RR_CURSOR_NOT_FOUND);
        }
        if (cursor instanceof MongoCursorChangeStream) {
            // a change stream waits for a change up to maxTimeMS (the driver's maxAwaitTimeMS)
            long until = System.currentTimeMillis() + BsonJsonUtils.getNumAsInt32(cmd, "maxTimeMS", 1000, true);
            try {
                while (!cursor.hasNext() && System.currentTimeMillis() < until) {
                    Thread.sleep(CHANGE_POLL_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        reply(cursor, dbName + "." + collName, "nextBatch", batchSize, false);
    }

    /**
     * Replies with the next batch of the cursor (null: none), its number when documents are left
     * (a new cursor is then stored for getMore) and 0 when it is exhausted, which closes it. A
     * change stream stays open: getMore reads the changes made since.
     */
    private void reply(MongoCursor cursor, String ns, String batchName, int batchSize, boolean isNew)
        throws MongoSodaException {
        BsonArray batch = new BsonArray();
        long number = 0;
        if (cursor != null) {
            try {
                while (batch.size() < batchSize && cursor.hasNext()) {
                    batch.add(cursor.next());
                }
                if (cursor instanceof MongoCursorChangeStream || cursor.hasNext()) {
                    number = cursor.getNumber();
                }
            } finally {
                if (number == 0) {
                    mgr.closeCursor(cursor);
                } else if (isNew) {
                    mgr.storeCursor(cursor);
                }
            }
        }
        BsonDocument result = new BsonDocument(batchName, batch);
        result.put("id", new BsonInt64(number));
        result.put("ns", new BsonString(ns));
        if (cursor instanceof MongoCursorChangeStream) {
            // the position read up to, from which drivers resume
            result.put("postBatchResumeToken", new BsonDocument("_data",
                new BsonString(((MongoCursorChangeStream) cursor).getMaxLogId())));
        }
        BsonDocument body = response.initBody();
        body.put("cursor", result);
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    private void killCursors(BsonDocument cmd) throws MongoSodaException {
        BsonArray killed = new BsonArray();
        BsonArray notFound = new BsonArray();
        for (BsonValue id : getArrayField(cmd, "cursors", true)) {
            if (!id.isNumber()) {
                throw invalidType("cursors", id);
            }
            long number = id.asNumber().longValue();
            (mgr.closeCursor(number) ? killed : notFound).add(new BsonInt64(number));
        }
        BsonDocument body = response.initBody();
        body.put("cursorsKilled", killed);
        body.put("cursorsNotFound", notFound);
        body.put("cursorsAlive", new BsonArray());
        body.put("cursorsUnknown", new BsonArray());
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /** The databases, all in one array, as drivers read them. */
    private void listDatabases() throws MongoSodaException {
        MongoCursor cursor = mgr.listDatabases(ctx);
        BsonArray databases = new BsonArray();
        try {
            while (cursor.hasNext()) {
                databases.add(cursor.next());
            }
        } finally {
            mgr.closeCursor(cursor);
        }
        BsonDocument body = response.initBody();
        body.put("databases", databases);
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }
}
