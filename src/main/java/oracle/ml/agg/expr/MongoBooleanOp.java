package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $and and $or of any number of arguments, $not of one.
 */
public class MongoBooleanOp extends MongoExpression {

  MongoBooleanOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = type == ExpressionType.NOT
        ? parseOperands(arg, 1, 1)
        : parseOperands(arg, 0, ANY_COUNT);
  }

  public static boolean isBooleanOp(ExpressionType type) {
    return type.family == Family.BOOLEAN;
  }
}
