/*
 * Runs the delete command: it reads the collection name and the delete specs, taken from "deletes"
 * or else from the document sequence, and runs each spec through runDelete, adding up the deleted
 * counts. If the collection does not exist, the reply is a count of 0 with no error. When there
 * are several specs and no session transaction is open, they run in one database transaction. It
 * is committed after the loop, even if some specs recorded errors, and rolled back if an exception
 * escapes. runDelete chooses between locking the first match, deleting by key and deleting by
 * filter, based on the collection kind and the shape of the filter.
 */
package oracle.ml;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Implement the MongoDB command delete.
 */
class MongoCmdDelete extends MongoCmd {
    /**
     * These per-command values are cleared by reset so that a reused instance does not carry state
     * into the next call.
     */
    String dbName;
    String collName;
    BsonValue hint;
    List<BsonDocument> documents;

    public MongoCmdDelete(MongoContext ctx) {
        super(ctx, MongoCmd.CmdType.DELETE);
    }
    public MongoCmdDelete() {
        super(MongoCmd.CmdType.DELETE);
    }

    @Override
    void reset() {
        super.reset();
        dbName = null;
        collName = null;
        documents = null;
        hint = null;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_DELETE.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "<collection name>");
        bldr.addArgument("ordered", "<boolean>", true);
        bldr.addArgument("deletes", "[<delete>, ...]", false);
        bldr.endExample();
        bldr.addText("\n\nDelete:");
        bldr.startExample();
        bldr.addArgument("q", "{filter specification}", false);
        bldr.addArgument("limit", "<0 or 1>", false);
        bldr.endExample();
    }

    @Override
    public MongoCmdDelete copy(MongoContext ctx) {
        return new MongoCmdDelete(ctx);
    }

    @Override
    public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
        throws oracle.ml.MongoSodaException {
        int numDeleted = 0;
        BsonDocument body = response.initBody();

        this.dbName = dbname;
        boolean transaction = false;
        try {
            collName = getStringValue(cmd, subType.getName(), true);

            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            writer.write("db", dbName);
            writer.write("coll", collName);

            sodaHandler = mgr.getHandler(dbName);
            checkPermission(collName, 4L);

            // The permission check runs before the existence test, so a caller without permission
            // is refused even when the collection does not exist.
            if (!sodaHandler.setCollection(collName, subType.getName())) {
                ctx.clearErrors();
                returnCount(body, 0);
                return;
            }

            boolean ordered = getBooleanDefaulted(cmd, "ordered", true);
            documents = getDocuments(cmd, "deletes", true);

            // The "deletes" field takes precedence; the document sequence is used only when the
            // field is absent.
            if (documents == null) {
                documents = data;
            }

            if (documents == null) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "deletes", subType.getName());
            }

            if (documents.size() == 0) {
                throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "deletes", subType.getName());
            }

            int ndocs = documents.size();

            // outside a transaction, use a db transaction when the
            // delete has more than one delete specification
            if (!ctx.isInTransaction() && ndocs >= 2) {
                sodaHandler.startTransaction();
                transaction = true;
            }

            for (int pos = 0; pos < ndocs; pos++) {
                BsonDocument bdoc = documents.get(pos);
                BsonDocument filter = getDocumentField(bdoc, "q",  true);
                hint = bdoc.get("hint");

                // -1 marks a missing limit. Only 0 (delete all matches) and 1 (delete one) are
                // accepted, so 2 throws an invalid-value error.
                int limit = BsonJsonUtils.getNumAsInt32(bdoc, "limit", -1, true);
                validateCollation(bdoc, subType.getName());

                boolean removeOne;

                if (limit == -1) {
                    throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "limit", "deletes");
                }

                if (limit == 0) {
                    removeOne = false;
                } else if (limit == 1) {
                    removeOne = true;
                } else {
                    throw buildException(MongoMessage.RR_INVALID_VALUE, Integer.toString(limit), "limit");
                }

                // A failing spec is recorded as an error at its index and, unless ordered, the loop
                // goes on. A transaction started here still commits the specs that succeeded.
                try {
                    numDeleted += runDelete(filter, removeOne, ordered, hint);
                } catch (MongoSodaException e) {
                    if (log.isLoggable(Level.WARNING)) {
                        log.warning(e.getMessage());
                    }
                    addError(body, pos, e);
                    if (ordered) {
                        break;
                    }
                }
            }
        } catch (BsonInvalidOperationException e) {
            if (transaction) {
                sodaHandler.endTransaction(false);
            }
            throw new MongoSodaException(e);
        } catch (MongoSodaException e) {
            if (transaction) {
                sodaHandler.endTransaction(false);
            }
            throw e;
        }
        // Commits here even when some specs were recorded as errors, so the specs that succeeded
        // stay applied.
        if (transaction) {
            sodaHandler.endTransaction(true);
        }
        ctx.clearErrors();
        ctx.logAttr("n", numDeleted);
        returnCount(body, numDeleted);
    }

    /**
     * Returns the number of documents deleted for one spec. The hint is passed through to locking
     * and deletion, and an empty filter is treated as matching every document.
     */
    private int runDelete(BsonDocument filter, boolean removeOne,
                          boolean stopOnError, BsonValue hint)
        throws MongoSodaException {
        OracleDocument ofilter = null;
        String soid = null;

        // filter contains only an _id key
        boolean singleIdKeyFilter = false;

        // For duality-view or materialized-column collections, a filter that holds only a key is
        // flagged but not reduced to a key: it is still rewritten and used as a filter, with
        // duality-view handling selected in the rewrite options.
        if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
            if (filter != null) {
                if (filter.isEmpty()) {
                    filter = null;
                } else if (filter.size() == 1 &&
                    BsonJsonUtils.extractKey(filter) != null) {
                    // if filter only contains _id, treat it as
                    // single id key filter in SODA terms
                    singleIdKeyFilter = true;
                }
            }

            // rewrite the filter into a SODA filter
            if (filter != null) {
                filter = ctx.decode(filter);
                FilterRewriteOptions options =
                    new FilterRewriteOptions.Builder()
                        .isDualityView(sodaHandler.isCollectionDualityViewBased())
                        .dbMajorVersion(sodaHandler.getDbMajorVersion())
                        .compatible(sodaHandler.getCompatible())
                        .writer(sodaHandler.getRequestLog()).build();
                filter = MongoSodaFilter.rewrite(ctx.decode(filter), options);
                ofilter = sodaHandler.convertBsonToDocument(
                        filter, null, false);
            }

            // removing one document: lock the first match to get its key
            if ((ofilter != null) || !singleIdKeyFilter) {
                if (removeOne) {
                    MongoCursor cursor = sodaHandler.lockDocuments(
                        null, ofilter, null, 0, 1, true, hint);
                    if (cursor == null) {
                        throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments", subType.getName());
                    }
                    BsonDocument oldDoc = cursor.next();
                    if (oldDoc != null) {
                        soid = cursor.getLastKey();
                    }
                    try {
                        cursor.close();
                    } catch (IOException e) {
                        throw new MongoSodaException(e);
                    }
                    if (oldDoc == null) {
                        return 0;
                    }
                }
            }
            // soid is null unless removeOne located a document, so without it every match of
            // ofilter is deleted.
            return sodaHandler.deleteDocuments(ofilter, soid, hint);
        } else {
            // In the other collections, a filter that holds only a key is reduced to that key:
            // {_id: 5} sets soid, the filter becomes null, and the call ends in deleteDocument.
            if (filter != null) {
                if (filter.isEmpty()) {
                    filter = null;
                } else if (filter.size() == 1) {
                    soid = BsonJsonUtils.extractKey(filter);
                }
                if (soid != null) {
                    filter = null;
                }
            }

            // a key found in the filter is also used as the document key
            if (filter != null) {
                filter = ctx.decode(filter);
                // For a filter with several fields, a key found in it is also passed as soid. The
                // rest of the filter is rewritten with idRewrite, so the filter and the key
                // restrict the delete together.
                BsonValue keyVal = BsonJsonUtils.getKeyFromFilter(filter);
                if (keyVal != null) {
                    soid = BsonJsonUtils.getKeyAsString(keyVal);
                }

                if (!filter.isEmpty()) {
                    FilterRewriteOptions options =
                        new FilterRewriteOptions.Builder()
                            .idRewrite(true)
                            .dbMajorVersion(sodaHandler.getDbMajorVersion())
                            .compatible(sodaHandler.getCompatible())
                            .writer(sodaHandler.getRequestLog()).build();
                    filter = MongoSodaFilter.rewrite(ctx.decode(filter), options);
                    ofilter = sodaHandler.convertBsonToDocument(
                        filter, null, false);
                }
            }

            // With limit 1, the key of the locked document replaces soid, so only that document is
            // deleted; no match returns 0.
            if ((ofilter != null) || (soid == null)) {
                if (removeOne) {
                    MongoCursor cursor = sodaHandler.lockDocuments(
                        soid, ofilter, null, 0, 1, true, hint);
                    if (cursor == null) {
                        throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments", subType.getName());
                    }
                    BsonDocument oldDoc = cursor.next();
                    try {
                        cursor.close();
                    } catch (IOException e) {
                        throw new MongoSodaException(e);
                    }
                    if (oldDoc == null) {
                        return 0;
                    }
                    soid = BsonJsonUtils.extractKey(oldDoc);
                }
                return sodaHandler.deleteDocuments(ofilter, soid, hint);
            } else {
                // Reached only when the filter was reduced to a key alone, so the delete is by key
                // with no filter.
                return sodaHandler.deleteDocument(soid);
            }
        }
    }
}
