package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$cond: {if: c, then: a, else: b}} or {$cond: [c, a, b]}; the children are [c, a, b].
 */
public class MongoCondOp extends MongoExpression {

  MongoCondOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    if (arg.isDocument()) {
      BsonDocument doc = parseFields(arg, "if", "then", "else");
      children = new MongoExpression[] {
        requiredField(doc, "if"), requiredField(doc, "then"), requiredField(doc, "else")
      };
    } else {
      children = parseOperands(arg, 3, 3);
    }
  }

  public static boolean isCondOp(ExpressionType type) {
    return type.family == Family.COND;
  }
}
