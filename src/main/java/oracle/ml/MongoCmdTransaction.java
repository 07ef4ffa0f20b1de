/*
 * Ends a session's transaction by commit or abort: executeCmd checks the command's txnNumber,
 * passes the whole command to the manager with a commit flag, and answers ok: 1.0 once the manager
 * returns.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonDocument;

/**
 * commitTransaction and abortTransaction: end the transaction of the command's session (lsid)
 * and number (txnNumber), which its first command started (startTransaction, autocommit false).
 */
class MongoCmdTransaction extends MongoCmd {

    MongoCmdTransaction(CmdType subType) {
        super(subType);
    }

    MongoCmdTransaction(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(subType == CmdType.COMMITTRANSACTION ? MongoMessage.HLP_COMMITTRANSACTION.get()
                     : MongoMessage.HLP_ABORTTRANSACTION.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "1");
        bldr.addArgument("lsid", "{id: <session id>}");
        bldr.addArgument("txnNumber", "<number>");
        bldr.addArgument("autocommit", "false");
        bldr.endExample();
    }

    @Override
    public MongoCmdTransaction copy(MongoContext ctx) {
        return new MongoCmdTransaction(ctx, subType);
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docSequence)
        throws MongoSodaException {
        // Only an int64 txnNumber passes; an absent one, or one of another BSON type such as
        // int32, is answered as missing.
        if (!cmd.isInt64("txnNumber")) {
            throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "txnNumber", subType.getName());
        }
        // true for commitTransaction, false for abortTransaction; an exception here propagates, so
        // no ok body is written.
        mgr.endTransaction(cmd, subType == CmdType.COMMITTRANSACTION);
        response.initBody().put("ok", MongoContext.BSON_DOUBLE_ONE);
    }
}
