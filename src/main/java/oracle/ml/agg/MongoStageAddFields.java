package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonValue;

/**
 * {$addFields: {path: expr, ...}} and its other name {$set: ...}: each path set to the value of
 * its expression, the other fields kept. A value is always an expression, never an inclusion
 * flag, and an empty document changes nothing.
 */
public class MongoStageAddFields extends MongoStageProject {

  private final StageType type;

  MongoStageAddFields(StageType type) {
    this.type = type;
    projectionMode = ProjectionMode.SET;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    projection = new MongoObjectExpr();
    for (Map.Entry<String, BsonValue> entry : assertDocument(stageVal).entrySet()) {
      Map.Entry<String, MongoExpression> e = getNormalizedEntry(entry);
      merge(projection, e.getKey(), e.getValue());
    }
  }

  @Override
  public StageType getStageType() {
    return type;
  }
}
