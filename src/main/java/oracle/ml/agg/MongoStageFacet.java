package oracle.ml.agg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$facet: {name: [stages], ...}}: one document holding, under each name, the results of its
 * pipeline run on the stage's input.
 */
public class MongoStageFacet extends PipelineStage {

  private final List<String> objectNames = new ArrayList<>();
  private final List<PipelineStage> pipelines = new ArrayList<>();

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    if (doc.isEmpty()) {
      throw MongoCmd.buildException(MongoMessage.RR_FACET_EMPTY_OBJECT);
    }
    for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
      String name = entry.getKey();
      if (name.isEmpty() || name.startsWith("$")) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
      }
      if (name.indexOf('.') >= 0) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_CHAR_IN_NAME);
      }
      PipelineStage pipeline = getPipeline(doc, name);
      if (pipeline == null) {
        throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PIPELINE);
      }
      objectNames.add(name);
      pipelines.add(pipeline);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.FACET;
  }

  /**
   * The first stage of each pipeline, in the order of the names.
   */
  public List<PipelineStage> getPipelines() {
    return pipelines;
  }

  public List<String> getObjectNames() {
    return objectNames;
  }
}
