package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$mergeObjects: [o1, o2, ...]} or {$mergeObjects: o}; the objects are the children.
 */
public class MongoMergeObjectOp extends MongoExpression {

  MongoMergeObjectOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = parseOperands(arg, 0, ANY_COUNT);
  }
}
