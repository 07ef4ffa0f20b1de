/*
 * Checks a $sort value and keeps the whole document as the sort specification, so the key order is
 * the order the keys appear in it. When the stage directly precedes a $group, createPipeline
 * passes it to that group for its $first and $last.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$sort: {field: 1 | -1, ...}}: the sort keys in their order.
 */
public class MongoStageSort extends PipelineStage {

  private BsonDocument sortSpec;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // assertDocument rejects a value that is not a document, reporting the stage name and the BSON
    // type found.
    sortSpec = assertDocument(stageVal);
    if (sortSpec.isEmpty()) {
      throw MongoCmd.buildException(MongoMessage.RR_EMPTY_ARGUMENT, "sort", getStageType().getName());
    }
    // Each key must be non-empty, and each value must be a direction that isSortDirection accepts;
    // the first bad entry ends parsing.
    for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
      if (entry.getKey().isEmpty()) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_SORTBY_KEY);
      }
      if (!BsonJsonUtils.isSortDirection(entry.getValue())) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_SORT_DIR);
      }
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.SORT;
  }

  public BsonDocument getSortSpec() {
    return sortSpec;
  }

  public int getSpecSize() {
    return sortSpec.size();
  }
}
