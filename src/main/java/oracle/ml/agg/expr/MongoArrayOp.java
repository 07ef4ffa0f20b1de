package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonNumber;
import org.bson.BsonValue;

/**
 * An array operator. The list forms and their children:
 * $arrayElemAt and $in [array or value, ...] of two, $indexOfArray [array, search, start?, end?],
 * $range [start, end, step?], $slice [array, n] or [array, position, n], $concatArrays of any
 * number, and one argument for $arrayToObject, $isArray, $reverseArray, $size, $first, $last.
 * The document forms:
 * <ul>
 * <li>{$filter: {input, as, cond, limit}}: children [input, cond], the variable (default "this")
 * and a positive constant limit (0 for none);</li>
 * <li>{$map: {input, as, in}}: children [input, in] and the variable;</li>
 * <li>{$reduce: {input, initialValue, in}}: children [input, initialValue, in];</li>
 * <li>{$zip: {inputs, useLongestLength, defaults}}: the inputs are the children; defaults only
 * with useLongestLength;</li>
 * <li>{$firstN: {n, input}} and $lastN: children [input, n].</li>
 * </ul>
 */
public class MongoArrayOp extends MongoExpression {

  private String name;
  private int limit;
  private boolean longest;
  private MongoExpression defaults;

  MongoArrayOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    switch (type) {
      case ARRAY_ELEM_AT:
      case IN:
        children = parseOperands(arg, 2, 2);
        break;
      case INDEX_OF_ARRAY:
        children = parseOperands(arg, 2, 4);
        break;
      case RANGE:
      case SLICE:
        children = parseOperands(arg, 2, 3);
        break;
      case CONCAT_ARRAYS:
        children = parseOperands(arg, 0, ANY_COUNT);
        break;
      case FILTER: {
        BsonDocument doc = parseFields(arg, "input", "as", "cond", "limit");
        children = new MongoExpression[] { requiredField(doc, "input"), requiredField(doc, "cond") };
        name = parseName(doc);
        limit = parseLimit(doc.get("limit"));
      } break;
      case MAP: {
        BsonDocument doc = parseFields(arg, "input", "as", "in");
        children = new MongoExpression[] { requiredField(doc, "input"), requiredField(doc, "in") };
        name = parseName(doc);
      } break;
      case REDUCE: {
        BsonDocument doc = parseFields(arg, "input", "initialValue", "in");
        children = new MongoExpression[] {
          requiredField(doc, "input"), requiredField(doc, "initialValue"), requiredField(doc, "in")
        };
      } break;
      case ZIP:
        parseZip(parseFields(arg, "inputs", "useLongestLength", "defaults"));
        break;
      case FIRST_N:
      case LAST_N: {
        BsonDocument doc = parseFields(arg, "n", "input");
        children = new MongoExpression[] { requiredField(doc, "input"), requiredField(doc, "n") };
      } break;
      default:
        children = parseOperands(arg, 1, 1);
        break;
    }
  }

  private String parseName(BsonDocument doc) throws MongoSodaException {
    BsonValue as = doc.get("as");
    if (as == null) {
      return "this";
    }
    if (!as.isString()) {
      throw invalidArgs();
    }
    return as.asString().getValue();
  }

  /**
   * Only a constant limit is taken; a missing or null one is no limit.
   */
  private int parseLimit(BsonValue value) throws MongoSodaException {
    if (value == null || value.isNull()) {
      return 0;
    }
    if (!(value instanceof BsonNumber)) {
      throw MongoSodaException.buildException(MongoMessage.PSH_VALUE_NOT_SUPPORTED, "limit");
    }
    double d = ((BsonNumber) value).doubleValue();
    if (d < 1 || d > Integer.MAX_VALUE || d != Math.floor(d)) {
      throw invalidArgs();
    }
    return (int) d;
  }

  private void parseZip(BsonDocument doc) throws MongoSodaException {
    BsonValue inputs = requiredValue(doc, "inputs");
    if (!inputs.isArray() || inputs.asArray().isEmpty()) {
      throw invalidArgs();
    }
    children = parseOperands(inputs, 1, ANY_COUNT);
    BsonValue useLongest = doc.get("useLongestLength");
    if (useLongest != null) {
      if (!useLongest.isBoolean()) {
        throw invalidArgs();
      }
      longest = useLongest.asBoolean().getValue();
    }
    BsonValue defaultsValue = doc.get("defaults");
    if (defaultsValue != null) {
      if (!longest || (defaultsValue.isArray() && defaultsValue.asArray().size() != children.length)) {
        throw invalidArgs();
      }
      defaults = createExpression(defaultsValue);
    }
  }

  /**
   * The variable of $filter and $map.
   */
  public String getName() {
    return name;
  }

  /**
   * The limit of $filter, 0 for none.
   */
  public int getLimit() {
    return limit;
  }

  /**
   * Whether $zip pads to the longest input.
   */
  public boolean isLongest() {
    return longest;
  }

  /**
   * The padding values of $zip, or null.
   */
  public MongoExpression getDefaults() {
    return defaults;
  }

  public static boolean isArrayOp(ExpressionType type) {
    return type.family == Family.ARRAY_OP;
  }
}
