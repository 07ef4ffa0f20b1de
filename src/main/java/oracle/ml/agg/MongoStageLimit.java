/*
 * Parses $limit by passing its value, the stage type and 1 to MongoStageSkip.getWholeNumber, then
 * keeps the result for getLimit.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$limit: n}, n a positive whole number.
 */
public class MongoStageLimit extends PipelineStage {

  private long limit;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    limit = MongoStageSkip.getWholeNumber(stageVal, getStageType(), 1);
  }

  @Override
  public StageType getStageType() {
    return StageType.LIMIT;
  }

  public long getLimit() {
    return limit;
  }
}
