package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * A numeric operator of several arguments: $add and $multiply take any number, $subtract,
 * $divide, $mod, $pow, $atan2 and $log two, $round and $trunc a number and an optional place.
 */
public class MongoNumericOp extends MongoExpression {

  MongoNumericOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    switch (type) {
      case ADD:
      case MULTIPLY:
        children = parseOperands(arg, 0, ANY_COUNT);
        break;
      case ROUND:
      case TRUNC:
        children = parseOperands(arg, 1, 2);
        break;
      default:
        children = parseOperands(arg, 2, 2);
        break;
    }
  }
}
