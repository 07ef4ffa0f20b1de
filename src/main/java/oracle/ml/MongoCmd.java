package oracle.ml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A command of the wire protocol. A prototype (made without a context) stands for its command
 * name; copy(ctx) makes the instance that runs it for a connection: executeCmd(db, command
 * document, document sequence) writes the reply's body. The helpers read and check the
 * arguments of the command document.
 */
public abstract class MongoCmd {
    protected static final Logger log = Logger.getLogger(MongoCmd.class.getName());

    /** The commands, by the name the command document gives as its first key. */
    public enum CmdType {
        DELETE("delete"),
        CREATESEARCHINDEXES("createSearchIndexes"),
        HELLO("hello"),
        ISMASTER("isMaster"),
        PING("ping"),
        BUILDINFO("buildInfo"),
        AGGREGATE("aggregate"),
        GETMORE("getMore"),
        KILLCURSORS("killCursors"),
        LISTDATABASES("listDatabases"),
        COMMITTRANSACTION("commitTransaction"),
        ABORTTRANSACTION("abortTransaction"),
        UPDATE("update"),
        FINDANDMODIFY("findAndModify");

        private final String name;

        CmdType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The reply of a command: its body document. */
    public static class Reply {
        private BsonDocument body;

        /** Starts an empty body and returns it. */
        public BsonDocument initBody() {
            body = new BsonDocument();
            return body;
        }

        public BsonDocument getBody() {
            return body;
        }
    }

    protected final MongoContext ctx;
    protected final MongoSodaManager mgr;
    protected final CmdType subType;
    protected MongoSodaHandler sodaHandler;
    protected Reply response = new Reply();
    /** The hint of the command (its "hint" argument), for the commands that take one. */
    protected BsonValue cmdHint;

    protected MongoCmd(MongoContext ctx, CmdType subType) {
        this.ctx = ctx;
        this.mgr = ctx.getManager();
        this.subType = subType;
    }

    protected MongoCmd(CmdType subType) {
        this.ctx = null;
        this.mgr = null;
        this.subType = subType;
    }

    /** Clears the state of the last run. */
    void reset() {
        sodaHandler = null;
        response = new Reply();
        cmdHint = null;
    }

    public abstract void getCommandInfo(MongoContext.HelpBuilder bldr);

    public abstract MongoCmd copy(MongoContext ctx);

    public abstract void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docSequence)
        throws MongoSodaException;

    public MongoContext getMongoContext() {
        return ctx;
    }

    public BsonValue getHint() throws MongoSodaException {
        return cmdHint;
    }

    public Reply getResponse() {
        return response;
    }

    public static MongoSodaException buildException(MongoMessage message, Object... args) {
        return MongoSodaException.buildException(message, args);
    }

    protected MongoSodaException invalidType(String field, BsonValue value) {
        return buildException(MongoMessage.RR_INVALID_TYPE, field, value.getBsonType().toString());
    }

    private BsonValue getValue(BsonDocument doc, String field, boolean required) throws MongoSodaException {
        BsonValue value = doc.get(field);
        if (value == null && required) {
            throw buildException(MongoMessage.RR_MISSING_ARGUMENT, field, subType.getName());
        }
        return value;
    }

    /** The string under the field; null when it is missing and not required. */
    protected String getStringValue(BsonDocument doc, String field, boolean required) throws MongoSodaException {
        BsonValue value = getValue(doc, field, required);
        if (value != null && !value.isString()) {
            throw invalidType(field, value);
        }
        return value == null ? null : value.asString().getValue();
    }

    /** A boolean, or a number (true when not 0), under the field. */
    protected boolean getBooleanValue(BsonDocument doc, String field) throws MongoSodaException {
        BsonValue value = getValue(doc, field, true);
        if (value.isBoolean()) {
            return value.asBoolean().getValue();
        }
        if (value.isNumber()) {
            return value.asNumber().doubleValue() != 0;
        }
        throw invalidType(field, value);
    }

    protected boolean getBooleanDefaulted(BsonDocument doc, String field, boolean defaultValue)
        throws MongoSodaException {
        return doc.containsKey(field) ? getBooleanValue(doc, field) : defaultValue;
    }

    protected BsonDocument getDocumentField(BsonDocument doc, String field, boolean required)
        throws MongoSodaException {
        BsonValue value = getValue(doc, field, required);
        if (value != null && !value.isDocument()) {
            throw invalidType(field, value);
        }
        return value == null ? null : value.asDocument();
    }

    protected BsonArray getArrayField(BsonDocument doc, String field, boolean required) throws MongoSodaException {
        BsonValue value = getValue(doc, field, required);
        if (value != null && !value.isArray()) {
            throw invalidType(field, value);
        }
        return value == null ? null : value.asArray();
    }

    /**
     * The documents of the array under the field, or null when it is missing. With checkItems,
     * an item that is not a document is an error, else it is skipped.
     */
    protected List<BsonDocument> getDocuments(BsonDocument doc, String field, boolean checkItems)
        throws MongoSodaException {
        BsonArray array = getArrayField(doc, field, false);
        if (array == null) {
            return null;
        }
        List<BsonDocument> documents = new ArrayList<>(array.size());
        for (BsonValue item : array) {
            if (item.isDocument()) {
                documents.add(item.asDocument());
            } else if (checkItems) {
                throw invalidType(field, item);
            }
        }
        return documents;
    }

    /**
     * Checks that the user holds the privilege bits for the collection; the root user holds all.
     */
    protected void checkPermission(String collName, long privilege) throws MongoSodaException {
        if (!ctx.isRoot() && (ctx.getPrivileges() & privilege) != privilege) {
            throw buildException(MongoMessage.RR_NOT_AUTHORIZED, collName);
        }
    }

    /** True for no collation, or the simple (binary) one, the only one supported. */
    static boolean isSimpleCollation(BsonValue collation) {
        return collation == null
            || (collation.isDocument() && new BsonString("simple").equals(collation.asDocument().get("locale")));
    }

    /** Rejects a collation other than the simple one in the document. */
    protected void validateCollation(BsonDocument doc, String cmdName) throws MongoSodaException {
        if (!isSimpleCollation(doc.get("collation"))) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_OPTION, "collation", cmdName);
        }
    }

    protected void initializeHandler(String dbName) throws MongoSodaException {
        sodaHandler = mgr.getHandler(dbName);
        if (sodaHandler == null) {
            throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "$db", subType.getName());
        }
    }

    /** Ends the body of a write: n, the documents written, and ok. */
    protected void returnCount(BsonDocument body, int count) {
        body.put("n", new BsonInt32(count));
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /** Adds the error of the item at the index to the body's writeErrors. */
    protected void addError(BsonDocument body, int index, MongoSodaException e) {
        if (!body.containsKey("writeErrors")) {
            body.put("writeErrors", new BsonArray());
        }
        BsonDocument error = new BsonDocument("index", new BsonInt32(index));
        error.put("code", new BsonInt32(e.getCode()));
        error.put("errmsg", new BsonString(e.getErrorMessage()));
        body.getArray("writeErrors").add(error);
        ctx.addError(e);
    }
}
