/*
 * Answers the connection handshake and health-check commands with fixed facts rather than anything
 * read from the database. hello and isMaster describe a writable standalone server with the size
 * limits and wire-version range below, buildInfo gives the version string and its numeric parts,
 * and ping adds nothing. One object per subtype is copied into each connection's context, and
 * executeCmd fills the body from response.initBody, with ok: 1.0 added after every case.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;

/**
 * The commands a driver sends to open a connection and check on it: hello (isMaster, its legacy
 * name, in the OP_QUERY that opens a connection), which describes the server as a standalone
 * one, ping, and buildInfo.
 */
class MongoCmdStartup extends MongoCmd {
    /** The wire versions spoken: up to that of MongoDB 6.0, whose commands this server takes. */
    static final int MAX_WIRE_VERSION = 17;
    static final String VERSION = "6.0.0";
    /**
     * 16 * 1024 * 1024 = 16777216 bytes, announced as the largest single document.
     */
    static final int MAX_BSON_OBJECT_SIZE = 16 * 1024 * 1024;
    static final int MAX_WRITE_BATCH_SIZE = 100000;
    static final int SESSION_TIMEOUT_MINUTES = 30;

    MongoCmdStartup(CmdType subType) {
        super(subType);
    }

    MongoCmdStartup(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        // Any subtype not listed, in practice buildInfo, gets the buildInfo help text.
        switch (subType) {
            case HELLO:
                bldr.addText(MongoMessage.HLP_HELLO.get());
                break;
            case ISMASTER:
                bldr.addText(MongoMessage.HLP_ISMASTER.get());
                break;
            case PING:
                bldr.addText(MongoMessage.HLP_PING.get());
                break;
            default:
                bldr.addText(MongoMessage.HLP_BUILDINFO.get());
                break;
        }
        bldr.startExample();
        // Gives an example such as "{ ping: 1 }".
        bldr.addArgument(subType.getName(), "1");
        bldr.endExample();
    }

    @Override
    public MongoCmdStartup copy(MongoContext ctx) {
        return new MongoCmdStartup(ctx, subType);
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docSequence) {
        BsonDocument body = response.initBody();
        switch (subType) {
            case HELLO:
            case ISMASTER:
                // The same answer serves both names, with only the key of the writable flag
                // differing.
                body.put(subType == CmdType.HELLO ? "isWritablePrimary" : "ismaster", BsonBoolean.TRUE);
                body.put("helloOk", BsonBoolean.TRUE);
                body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_OBJECT_SIZE));
                // This is the limit MongoOp.read enforces on incoming message lengths, so the
                // announced and enforced sizes stay equal.
                body.put("maxMessageSizeBytes", new BsonInt32(MongoOp.MAX_MESSAGE_SIZE));
                body.put("maxWriteBatchSize", new BsonInt32(MAX_WRITE_BATCH_SIZE));
                body.put("localTime", new BsonDateTime(System.currentTimeMillis()));
                body.put("logicalSessionTimeoutMinutes", new BsonInt32(SESSION_TIMEOUT_MINUTES));
                // Wire versions 0 through 17 tell a driver which protocol revisions it may use.
                body.put("minWireVersion", new BsonInt32(0));
                body.put("maxWireVersion", new BsonInt32(MAX_WIRE_VERSION));
                body.put("readOnly", BsonBoolean.FALSE);
                break;
            case BUILDINFO:
                body.put("version", new BsonString(VERSION));
                BsonArray versionArray = new BsonArray();
                for (String part : (VERSION + ".0").split("\\.")) {
                    versionArray.add(new BsonInt32(Integer.parseInt(part)));
                }
                body.put("versionArray", versionArray);
                body.put("maxBsonObjectSize", new BsonInt32(MAX_BSON_OBJECT_SIZE));
                break;
            default:
                break;
        }
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }
}
