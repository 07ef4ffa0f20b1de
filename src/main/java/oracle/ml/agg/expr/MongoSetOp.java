package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $setIntersection and $setUnion of any number of arrays, $setDifference of two.
 */
public class MongoSetOp extends MongoExpression {

  MongoSetOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = type == ExpressionType.SET_DIFFERENCE
        ? parseOperands(arg, 2, 2)
        : parseOperands(arg, 0, ANY_COUNT);
  }

  public static boolean isSetOp(ExpressionType type) {
    return type.family == Family.SET;
  }
}
