package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$objectToArray: o}: the object's fields as an array of {k, v} documents.
 */
public class MongoObjectToArrayOp extends MongoExpression {

  MongoObjectToArrayOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = parseOperands(arg, 1, 1);
  }
}
