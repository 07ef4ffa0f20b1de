/*
 * Turns $unset into the exclusion projection that its superclass uses. Each path other than _id
 * becomes an entry with the literal false, and all of them are merged into one object expression.
 * _id is recorded through removeKey instead.
 */
package oracle.ml.agg;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonValue;

/**
 * {$unset: "path"} or {$unset: ["path", ...]}: the paths removed, as an exclusion projection.
 */
public class MongoStageUnset extends MongoStageProject {

  MongoStageUnset() {
    // The mode is set in the constructor, so the exclusion mode is already in place before init
    // runs.
    projectionMode = ProjectionMode.EXCLUDE;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // A single string is wrapped in a one-element list, so both forms share the loop below. An
    // empty array gives an empty list and is rejected.
    List<BsonValue> paths = stageVal.isArray() ? stageVal.asArray().getValues() : Collections.singletonList(stageVal);
    if (paths.isEmpty()) {
      throw MongoCmd.buildException(MongoMessage.RR_BAD_UNSET);
    }
    projection = new MongoObjectExpr();
    for (BsonValue path : paths) {
      if (!path.isString() || path.asString().getValue().isEmpty()) {
        throw MongoCmd.buildException(MongoMessage.RR_BAD_UNSET);
      }
      String key = path.asString().getValue();
      // _id never goes into the projection; it only sets removeKey.
      if (key.equals("_id")) {
        removeKey = true;
      } else {
        // Each key is normalized with false as its value before merge folds it into the one
        // projection object.
        Map.Entry<String, MongoExpression> e = normalizeEntry(key, MongoLiteralOp.FALSE);
        merge(projection, e.getKey(), e.getValue());
      }
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.UNSET;
  }
}
