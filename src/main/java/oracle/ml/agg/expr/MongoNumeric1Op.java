package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * A numeric operator of one argument, such as {$abs: e} or {$sqrt: [e]}.
 */
public class MongoNumeric1Op extends MongoExpression {

  MongoNumeric1Op(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = parseOperands(arg, 1, 1);
  }
}
