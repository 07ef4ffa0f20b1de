package oracle.ml;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.bson.BsonDocument;

/**
 * A cursor of the wire protocol: its number, the collection it reads, and the documents it
 * returns batch by batch (find, aggregate, getMore). A cursor on the database holds its handler's
 * connection until it is closed.
 */
public abstract class MongoCursor {
    private final long number;
    private final ReentrantLock lock = new ReentrantLock();
    private String collName;
    protected MongoSodaHandler dbHandler;
    /** The key of the document that next() returned last, where the cursor knows it. */
    protected String lastKey;

    protected MongoCursor(long number, String collName, MongoSodaHandler dbHandler) {
        this.number = number;
        this.collName = collName;
        this.dbHandler = dbHandler;
    }

    public long getNumber() {
        return number;
    }

    public MongoSodaHandler getSodaHandler() {
        return dbHandler;
    }

    /** The namespace of a cursor over a system collection, as "admin.system.databases". */
    public void setSystemCollectionName(String name) {
        collName = name;
    }

    public String getLastKey() {
        return lastKey;
    }

    public abstract boolean hasNext() throws MongoSodaException;

    /** The next document, or null at the end. */
    protected abstract BsonDocument nextInternal() throws MongoSodaException;

    /** The next document, or null at the end. */
    public BsonDocument next() throws MongoSodaException {
        return nextInternal();
    }

    /** Rows to fetch at a time; a cursor that does not fetch ignores it. */
    public void setPrefetch(int prefetch) throws MongoSodaException {
    }

    /** Releases what the cursor holds on the database. */
    protected void closeInternal() throws IOException {
    }

    /** Closes the cursor and lets its handler release the connection. */
    public void close() throws IOException {
        try {
            closeInternal();
        } finally {
            if (dbHandler != null) {
                dbHandler.closeCursor();
                dbHandler = null;
            }
        }
    }

    /** Closes the cursor at the end of its transaction, whose handler stays open. */
    public void txnClose() throws IOException {
        closeInternal();
    }

    /**
     * Takes the cursor's lock, so one request at a time uses it: waits at most timeout
     * milliseconds, or as long as it takes when timeout is negative.
     * @return whether the lock was taken
     */
    public boolean getLock(int timeout) {
        if (timeout < 0) {
            lock.lock();
            return true;
        }
        try {
            return lock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases the lock that this thread took with getLock. */
    public void releaseLock() {
        lock.unlock();
    }
}
