/*
 * Parses the $indexStats stage; it accepts only an empty document and keeps no settings of its
 * own.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$indexStats: {}}: one document per index of the collection.
 */
public class MongoStageIndexStats extends PipelineStage {

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // A non-document fails, and so does any document with a field; only {} passes.
    if (!stageVal.isDocument() || !stageVal.asDocument().isEmpty()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_IND_STATS);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.INDEXSTATS;
  }
}
