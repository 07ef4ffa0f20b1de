package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A string operator: $concat of any number of strings, $indexOfCP [string, substring, start?,
 * end?], $strcasecmp and $split of two, $substrCP [string, index, count], $toLower, $toUpper and
 * $binarySize of one, and {$replaceOne: {input, find, replacement}} with the children in that
 * order.
 */
public class MongoStringOp extends MongoExpression {

  MongoStringOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    switch (type) {
      case CONCAT:
        children = parseOperands(arg, 0, ANY_COUNT);
        break;
      case INDEX_OF_CP:
        children = parseOperands(arg, 2, 4);
        break;
      case SUBSTR_CP:
        children = parseOperands(arg, 3, 3);
        break;
      case STRCASECMP:
      case SPLIT:
        children = parseOperands(arg, 2, 2);
        break;
      case REPLACE_ONE: {
        BsonDocument doc = parseFields(arg, "input", "find", "replacement");
        children = new MongoExpression[] {
          requiredField(doc, "input"), requiredField(doc, "find"), requiredField(doc, "replacement")
        };
      } break;
      default:
        children = parseOperands(arg, 1, 1);
        break;
    }
  }

  public static boolean isStringOp(ExpressionType type) {
    return type.family == Family.STRING;
  }
}
