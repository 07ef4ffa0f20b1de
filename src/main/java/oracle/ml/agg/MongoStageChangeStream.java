package oracle.ml.agg;

import oracle.ml.ChangeStream;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$changeStream: {resumeAfter, startAfter, fullDocument}}: the changes of the collection, read
 * from its change log, after the position of a change's resume token ({_data: hex}) or from the
 * end of the log. startAfter takes the token of an invalidate event too. The log keeps no document
 * images, so fullDocument "default" and "whenAvailable" give the events as logged, "updateLookup"
 * and "required" fail.
 */
public class MongoStageChangeStream extends PipelineStage {

  private String token;
  private boolean startAfter;
  /**
   * The collection watched, as the builder found it.
   */
  ChangeStream.ChangeStreamCollection collection;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "resumeAfter", "startAfter", "fullDocument");
    if (doc.containsKey("resumeAfter") && doc.containsKey("startAfter")) {
      throw MongoCmd.buildException(MongoMessage.RR_ARG_COMBINATION);
    }
    startAfter = doc.containsKey("startAfter");
    BsonValue resume = doc.get(startAfter ? "startAfter" : "resumeAfter");
    if (resume != null) {
      BsonValue data = resume.isDocument() ? resume.asDocument().get("_data") : null;
      if (data == null || !data.isString()) {
        throw MongoCmd.buildException(startAfter ? MongoMessage.RR_CHANGESTREAM_START_AFTER_BAD
                                      : MongoMessage.RR_CHANGESTREAM_BAD_TOKEN);
      }
      token = data.asString().getValue();
    }
    String fullDocument = getString(doc, "fullDocument", false);
    if ("updateLookup".equals(fullDocument) || "required".equals(fullDocument)) {
      throw MongoCmd.buildException(MongoMessage.RR_CHANGESTREAM_IMAGE_NOT_AVAIL);
    }
    if (fullDocument != null && !fullDocument.equals("default") && !fullDocument.equals("whenAvailable")) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "fullDocument", fullDocument);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.CHANGE_STREAM;
  }

  /**
   * Opens the stream on the statement that the builder made of its pipeline: after the token's
   * position, or from the end of the change log. resumeAfter can't resume after an invalidate
   * event.
   */
  public MongoCursorChangeStream openCursor(MongoSodaHandler handler, String collName, MongoStageSQL statement)
    throws MongoSodaException {
    MongoCursorChangeStream.LogId startAt = token == null ? null
        : MongoCursorChangeStream.LogId.parse(token, handler.getManager().getJsonFactory());
    if (startAt != null && startAt.invalid() && !startAfter) {
      throw MongoCmd.buildException(MongoMessage.RR_CHANGESTREAM_RESUME_INVALID);
    }
    return new MongoCursorChangeStream(handler, collName, statement, collection, startAt);
  }
}
