/*
 * Returns in-memory documents in list order, one per next(); with no collection or handler,
 * close() releases nothing on the database.
 */
package oracle.ml;

import java.util.Collections;
import java.util.List;

import org.bson.BsonDocument;

/**
 * A cursor over documents held in memory, as the result of listDatabases.
 */
public class MongoCursorList extends MongoCursor {
    private final List<BsonDocument> documents;
    private int position;

    public MongoCursorList(long number) {
        this(number, Collections.emptyList());
    }

    public MongoCursorList(long number, List<BsonDocument> documents) {
        super(number, null, null);
        this.documents = documents;
    }

    @Override
    public boolean hasNext() {
        return position < documents.size();
    }

    @Override
    protected BsonDocument nextInternal() {
        // position advances only when a document is returned, so calls past the end keep returning
        // null.
        return hasNext() ? documents.get(position++) : null;
    }
}
