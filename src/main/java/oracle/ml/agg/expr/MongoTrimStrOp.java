package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$trim: {input, chars}} and likewise $ltrim and $rtrim; the children are [input] or, with the
 * optional chars, [input, chars].
 */
public class MongoTrimStrOp extends MongoExpression {

  MongoTrimStrOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    BsonDocument doc = parseFields(arg, "input", "chars");
    MongoExpression input = requiredField(doc, "input");
    MongoExpression chars = optionalField(doc, "chars");
    children = chars == null
        ? new MongoExpression[] { input }
        : new MongoExpression[] { input, chars };
  }
}
