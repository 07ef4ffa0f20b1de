package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$ifNull: [e1, ..., replacement]}: the first argument that is not null, two at least.
 */
public class MongoIfNullOp extends MongoExpression {

  MongoIfNullOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = parseOperands(arg, 2, ANY_COUNT);
  }
}
