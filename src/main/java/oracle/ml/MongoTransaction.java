package oracle.ml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oracle.json.util.ByteArray;

/**
 * A transaction of a client session (lsid) with its number: the handler whose connection runs
 * it, and the cursors opened in it. It is valid until its timeout has passed since it started.
 */
public class MongoTransaction {
    private final byte[] lsid;
    private final long txnNumber;
    private final long timeout;
    private final long started = System.currentTimeMillis();
    private final Map<Long, MongoCursor> cursors = new HashMap<>();
    private MongoSodaHandler handler;

    /**
     * @param timeout milliseconds the transaction stays valid; 0 or less never expires
     */
    public MongoTransaction(byte[] lsid, long txnNumber, long timeout) {
        this.lsid = lsid.clone();
        this.txnNumber = txnNumber;
        this.timeout = timeout;
    }

    /** The session id in hex, the key of the server's transaction registry. */
    public String getSessionKey() {
        return ByteArray.rawToHex(lsid);
    }

    public long getTxnNumber() {
        return txnNumber;
    }

    public boolean isTxnValid() {
        return timeout <= 0 || System.currentTimeMillis() - started < timeout;
    }

    /**
     * Closes the transaction's cursors, commits or rolls back, and closes its handler.
     */
    public void endTransaction(boolean commit) throws MongoSodaException {
        for (MongoCursor cursor : cursors.values()) {
            try {
                cursor.txnClose();
            } catch (IOException e) {
                MongoSodaManager.log.warning(e.getMessage());
            }
        }
        cursors.clear();
        if (handler != null) {
            try {
                handler.endTransaction(commit);
            } finally {
                handler.close();
            }
        }
    }

    public MongoSodaHandler getHandler() {
        return handler;
    }

    public void setHandler(MongoSodaHandler handler) {
        this.handler = handler;
    }

    public MongoCursor getCursor(long number) {
        return cursors.get(number);
    }

    public void putCursor(MongoCursor cursor) {
        cursors.put(cursor.getNumber(), cursor);
    }

    public MongoCursor removeCursor(long number) {
        return cursors.remove(number);
    }
}
