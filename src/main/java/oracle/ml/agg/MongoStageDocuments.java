package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;

import org.bson.BsonValue;

/**
 * {$documents: expr}: the documents of the array that expr gives, as the pipeline's input.
 */
public class MongoStageDocuments extends PipelineStage {

  MongoExpression expression;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    expression = MongoExpression.createExpression(stageVal);
    // A constant must be an array; an operator is checked when it runs.
    switch (expression.getExpressionType()) {
      case LITERAL:
        if (((MongoLiteralOp) expression).getValue().isArray()) {
          break;
        }
      case OBJ_EXPR:
      case PATH_EXPR:
        throw MongoCmd.buildException(MongoMessage.RR_DOCS_INVALID_EXPR);
      default:
        break;
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.DOCUMENTS;
  }
}
