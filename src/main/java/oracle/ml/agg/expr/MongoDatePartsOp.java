package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A date operator. The children are [date, format, timezone, onNull], null where not given;
 * $dateFromString adds onError as a fifth.
 * <ul>
 * <li>$year, $month, ... take a date, [date], or {date, timezone};</li>
 * <li>{$dateToParts: {date, timezone, iso8601}}, with iso8601 a boolean;</li>
 * <li>{$dateToString: {date, format, timezone, onNull}};</li>
 * <li>{$dateFromString: {dateString, format, timezone, onError, onNull}}, dateString in the date
 * position.</li>
 * </ul>
 */
public class MongoDatePartsOp extends MongoExpression {

  private boolean iso8601;

  MongoDatePartsOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = new MongoExpression[type == ExpressionType.DATE_FROM_STRING ? 5 : 4];
    switch (type) {
      case DATE_FROM_STRING: {
        BsonDocument doc = parseFields(arg, "dateString", "format", "timezone", "onError", "onNull");
        children[0] = requiredField(doc, "dateString");
        children[1] = optionalField(doc, "format");
        children[2] = optionalField(doc, "timezone");
        children[3] = optionalField(doc, "onNull");
        children[4] = optionalField(doc, "onError");
      } break;
      case DATE_TO_STRING: {
        BsonDocument doc = parseFields(arg, "date", "format", "timezone", "onNull");
        children[0] = requiredField(doc, "date");
        children[1] = optionalField(doc, "format");
        children[2] = optionalField(doc, "timezone");
        children[3] = optionalField(doc, "onNull");
      } break;
      case DATE_TO_PARTS: {
        BsonDocument doc = parseFields(arg, "date", "timezone", "iso8601");
        children[0] = requiredField(doc, "date");
        children[2] = optionalField(doc, "timezone");
        BsonValue iso = doc.get("iso8601");
        if (iso != null) {
          if (!iso.isBoolean()) {
            throw invalidArgs();
          }
          iso8601 = iso.asBoolean().getValue();
        }
      } break;
      default:
        if (arg.isDocument() && !isOperator(arg.asDocument())) {
          BsonDocument doc = parseFields(arg, "date", "timezone");
          children[0] = requiredField(doc, "date");
          children[2] = optionalField(doc, "timezone");
        } else {
          children[0] = parseOperands(arg, 1, 1)[0];
        }
        break;
    }
  }

  /**
   * Whether $dateToParts gives the ISO week-date parts.
   */
  public boolean getiso8601() {
    return iso8601;
  }

  public static boolean isDatePartsOp(ExpressionType type) {
    return type.family == Family.DATE_PARTS;
  }
}
