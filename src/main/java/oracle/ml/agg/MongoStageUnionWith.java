package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$unionWith: "coll"} or {$unionWith: {coll, pipeline}}: the stage's input followed by the
 * documents of coll run through the pipeline; a pipeline that starts with $documents reads those
 * in place of coll's.
 */
public class MongoStageUnionWith extends PipelineStage {

  private String collection;
  private PipelineStage pipeline;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (stageVal.isString()) {
      collection = stageVal.asString().getValue();
      return;
    }
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "coll", "pipeline");
    collection = getString(doc, "coll", true);
    pipeline = getPipeline(doc, "pipeline");
  }

  @Override
  public StageType getStageType() {
    return StageType.UNIONWITH;
  }

  public String getCollection() {
    return collection;
  }

  /**
   * The first stage of the pipeline, or null.
   */
  public PipelineStage getPipeline() {
    return pipeline;
  }
}
