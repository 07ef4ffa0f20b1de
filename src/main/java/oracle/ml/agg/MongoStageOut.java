package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$out: "coll"} or {$out: {db, coll}}: the results written to the collection, replacing what it
 * held.
 */
public class MongoStageOut extends PipelineStage {

  private String database;
  private String collection;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (stageVal.isString()) {
      collection = stageVal.asString().getValue();
      return;
    }
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "db", "coll");
    database = getString(doc, "db", false);
    collection = getString(doc, "coll", false);
  }

  @Override
  public StageType getStageType() {
    return StageType.OUT;
  }

  /**
   * The database named by the stage, or null for the current one.
   */
  public String getDatabase() {
    return database;
  }

  public String getCollection() {
    return collection;
  }
}
