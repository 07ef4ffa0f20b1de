package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$count: "field"}: the name of the field that holds the count, not empty, with no "." and no
 * leading "$".
 */
public class MongoStageCount extends PipelineStage {

  private String field;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (!stageVal.isString()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, getStageType().getName(),
                                    stageVal.getBsonType().toString());
    }
    field = stageVal.asString().getValue();
    if (field.isEmpty() || field.startsWith("$") || field.indexOf('.') >= 0) {
      throw MongoCmd.buildException(MongoMessage.RR_BAD_COUNT);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.COUNT;
  }

  public String getField() {
    return field;
  }
}
