package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$replaceRoot: {newRoot: expr}}: each document replaced by the document that expr gives.
 */
public class MongoStageReplaceRoot extends PipelineStage {

  private MongoExpression expression;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "newRoot");
    BsonValue newRoot = doc.get("newRoot");
    if (newRoot == null) {
      throw MongoCmd.buildException(MongoMessage.RR_MISSING_ARGUMENT, "newRoot", getStageType().getName());
    }
    // A constant must be a document; a path or an operator is checked when it runs.
    if (!newRoot.isDocument() && !(newRoot.isString() && newRoot.asString().getValue().startsWith("$"))) {
      throw MongoCmd.buildException(MongoMessage.RR_BAD_NEWROOT);
    }
    expression = MongoExpression.createExpression(newRoot);
  }

  @Override
  public StageType getStageType() {
    return StageType.REPLACE_ROOT;
  }

  public MongoExpression getExpression() {
    return expression;
  }
}
