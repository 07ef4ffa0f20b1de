package oracle.ml;

/**
 * Change streams ($changeStream): the collections watched.
 */
public final class ChangeStream {

    private ChangeStream() {
    }

    /**
     * A collection watched by a change stream, and the view of the change log that holds its
     * changes (with their COMMIT_SCN and XCN).
     */
    public record ChangeStreamCollection(String collection, String directiveViewName) {
    }

    /**
     * The handler's current collection: its change log is the view named after its table, with
     * "$CHANGES" added.
     */
    public static ChangeStreamCollection of(MongoSodaHandler handler) {
        return new ChangeStreamCollection(handler.getCollection(), handler.getDbObjectName() + "$CHANGES");
    }
}
