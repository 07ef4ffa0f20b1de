/*
 * Holds the filter document of a $match stage, stored by init from the stage value; any
 * non-document value makes init throw an invalid-type exception naming $match and the value's BSON
 * type.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * This class represents the information of the Mongo match stage.
 */
public class MongoStageMatch extends PipelineStage {
  
  private BsonDocument filter;
  
  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (stageVal.isDocument()) {
      filter = stageVal.asDocument();
    } else {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$match", stageVal.getBsonType().toString());
    }
  }
  
  /**
   * Returns null until init has stored a document.
   */
  public BsonDocument getFilter() {
    return filter;
  }

  @Override
  public StageType getStageType() {
    return StageType.MATCH;
  }

}
