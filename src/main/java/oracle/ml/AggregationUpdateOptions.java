package oracle.ml;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * How an update (or upsert) with an aggregation pipeline is built: the document to insert (null
 * for an update of existing documents), whether one document is updated, whether the new document
 * is returned, the hint, and whether the insert goes through the workaround form.
 */
public class AggregationUpdateOptions {
    private final BsonDocument newDoc;
    private final boolean updateOne;
    private final boolean returnDocNew;
    private final BsonValue hint;
    private final boolean insertWorkaround;

    public AggregationUpdateOptions(BsonDocument newDoc, boolean updateOne, boolean returnDocNew,
                                    BsonValue hint, boolean insertWorkaround) {
        this.newDoc = newDoc;
        this.updateOne = updateOne;
        this.returnDocNew = returnDocNew;
        this.hint = hint;
        this.insertWorkaround = insertWorkaround;
    }

    public BsonDocument getNewDoc() {
        return newDoc;
    }

    public boolean isUpdateOne() {
        return updateOne;
    }

    public boolean isReturnDocNew() {
        return returnDocNew;
    }

    public BsonValue getHint() {
        return hint;
    }

    public boolean isInsertWorkaround() {
        return insertWorkaround;
    }
}
