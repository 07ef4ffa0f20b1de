/*
 * Parses $rand into an operator that keeps no children.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$rand: {}}: a random number; it takes no arguments.
 */
public class MongoRandOp extends MongoExpression {

  MongoRandOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    // Only {} or [] is accepted; any other argument, even null, raises invalid arguments.
    if (!(arg.isDocument() && arg.asDocument().isEmpty())
        && !(arg.isArray() && arg.asArray().isEmpty())) {
      throw invalidArgs();
    }
  }
}
