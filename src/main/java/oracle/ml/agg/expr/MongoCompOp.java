package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * A comparison of two arguments: $cmp, $eq, $ne, $gt, $gte, $lt, $lte.
 */
public class MongoCompOp extends MongoExpression {

  MongoCompOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = parseOperands(arg, 2, 2);
  }

  public static boolean isCompOp(ExpressionType type) {
    return type.family == Family.COMP;
  }
}
