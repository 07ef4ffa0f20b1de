package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * An aggregation expression parsed from its BSON form: a literal, a field path, an array or an
 * object of expressions, or an operator with its arguments. Each operator keeps its arguments as
 * child expressions at the positions its operator family documents; an optional argument that is
 * not given leaves a null at its position.
 */
public abstract class MongoExpression {

  /**
   * The operator families; each is parsed by one class.
   */
  enum Family {
    LITERAL, PATH, ARRAY, OBJECT, NUMERIC, NUMERIC1, ACCUMULATE, BOOLEAN, COMP, COND, SWITCH,
    IF_NULL, LET, ARRAY_OP, SET, STRING, TRIM, CONVERT, DATE_PARTS, MERGE_OBJECTS,
    OBJECT_TO_ARRAY, SORT_ARRAY, RAND
  }

  /**
   * The kind of an expression: the four structural kinds, and one constant per operator, named by
   * the operator as it is written in a pipeline.
   */
  public enum ExpressionType {
    LITERAL("$literal", Family.LITERAL),
    PATH_EXPR(null, Family.PATH),
    ARRAY_EXPR(null, Family.ARRAY),
    OBJ_EXPR(null, Family.OBJECT),

    ABS("$abs", Family.NUMERIC1),
    CEIL("$ceil", Family.NUMERIC1),
    FLOOR("$floor", Family.NUMERIC1),
    EXP("$exp", Family.NUMERIC1),
    LN("$ln", Family.NUMERIC1),
    LOG10("$log10", Family.NUMERIC1),
    SIN("$sin", Family.NUMERIC1),
    COS("$cos", Family.NUMERIC1),
    TAN("$tan", Family.NUMERIC1),
    ASIN("$asin", Family.NUMERIC1),
    ACOS("$acos", Family.NUMERIC1),
    ATAN("$atan", Family.NUMERIC1),
    SINH("$sinh", Family.NUMERIC1),
    COSH("$cosh", Family.NUMERIC1),
    TANH("$tanh", Family.NUMERIC1),
    DEGREES_TO_RADIANS("$degreesToRadians", Family.NUMERIC1),
    RADIANS_TO_DEGREES("$radiansToDegrees", Family.NUMERIC1),
    SQRT("$sqrt", Family.NUMERIC1),

    ADD("$add", Family.NUMERIC),
    DIVIDE("$divide", Family.NUMERIC),
    MULTIPLY("$multiply", Family.NUMERIC),
    SUBTRACT("$subtract", Family.NUMERIC),
    MOD("$mod", Family.NUMERIC),
    POW("$pow", Family.NUMERIC),
    ATAN2("$atan2", Family.NUMERIC),
    ROUND("$round", Family.NUMERIC),
    TRUNC("$trunc", Family.NUMERIC),
    LOG("$log", Family.NUMERIC),

    AVG("$avg", Family.ACCUMULATE),
    MAX("$max", Family.ACCUMULATE),
    MIN("$min", Family.ACCUMULATE),
    STD_DEV_POP("$stdDevPop", Family.ACCUMULATE),
    STD_DEV_SAMP("$stdDevSamp", Family.ACCUMULATE),
    SUM("$sum", Family.ACCUMULATE),

    ARRAY_ELEM_AT("$arrayElemAt", Family.ARRAY_OP),
    ARRAY_TO_OBJECT("$arrayToObject", Family.ARRAY_OP),
    CONCAT_ARRAYS("$concatArrays", Family.ARRAY_OP),
    FILTER("$filter", Family.ARRAY_OP),
    IN("$in", Family.ARRAY_OP),
    INDEX_OF_ARRAY("$indexOfArray", Family.ARRAY_OP),
    IS_ARRAY("$isArray", Family.ARRAY_OP),
    MAP("$map", Family.ARRAY_OP),
    RANGE("$range", Family.ARRAY_OP),
    REDUCE("$reduce", Family.ARRAY_OP),
    REVERSE_ARRAY("$reverseArray", Family.ARRAY_OP),
    SIZE("$size", Family.ARRAY_OP),
    SLICE("$slice", Family.ARRAY_OP),
    ZIP("$zip", Family.ARRAY_OP),
    FIRST("$first", Family.ARRAY_OP),
    FIRST_N("$firstN", Family.ARRAY_OP),
    LAST("$last", Family.ARRAY_OP),
    LAST_N("$lastN", Family.ARRAY_OP),

    RAND("$rand", Family.RAND),

    AND("$and", Family.BOOLEAN),
    OR("$or", Family.BOOLEAN),
    NOT("$not", Family.BOOLEAN),

    CMP("$cmp", Family.COMP),
    EQ("$eq", Family.COMP),
    NE("$ne", Family.COMP),
    GT("$gt", Family.COMP),
    GTE("$gte", Family.COMP),
    LT("$lt", Family.COMP),
    LTE("$lte", Family.COMP),

    COND("$cond", Family.COND),
    SWITCH("$switch", Family.SWITCH),
    IF_NULL("$ifNull", Family.IF_NULL),
    LET("$let", Family.LET),

    IS_NUMBER("$isNumber", Family.CONVERT),
    TO_BOOL("$toBool", Family.CONVERT),
    TO_DATE("$toDate", Family.CONVERT),
    TO_DECIMAL("$toDecimal", Family.CONVERT),
    TO_DOUBLE("$toDouble", Family.CONVERT),
    TO_INT("$toInt", Family.CONVERT),
    TO_LONG("$toLong", Family.CONVERT),
    TO_OBJECT_ID("$toObjectId", Family.CONVERT),
    TO_STRING("$toString", Family.CONVERT),
    TYPE("$type", Family.CONVERT),
    CONVERT("$convert", Family.CONVERT),

    DATE_FROM_STRING("$dateFromString", Family.DATE_PARTS),
    DATE_TO_PARTS("$dateToParts", Family.DATE_PARTS),
    DATE_TO_STRING("$dateToString", Family.DATE_PARTS),
    DAY_OF_MONTH("$dayOfMonth", Family.DATE_PARTS),
    DAY_OF_WEEK("$dayOfWeek", Family.DATE_PARTS),
    DAY_OF_YEAR("$dayOfYear", Family.DATE_PARTS),
    HOUR("$hour", Family.DATE_PARTS),
    ISO_DAY_OF_WEEK("$isoDayOfWeek", Family.DATE_PARTS),
    ISO_WEEK_YEAR("$isoWeekYear", Family.DATE_PARTS),
    ISO_WEEK("$isoWeek", Family.DATE_PARTS),
    MILLISECOND("$millisecond", Family.DATE_PARTS),
    MINUTE("$minute", Family.DATE_PARTS),
    MONTH("$month", Family.DATE_PARTS),
    SECOND("$second", Family.DATE_PARTS),
    WEEK("$week", Family.DATE_PARTS),
    YEAR("$year", Family.DATE_PARTS),

    MERGE_OBJECTS("$mergeObjects", Family.MERGE_OBJECTS),
    OBJECT_TO_ARRAY("$objectToArray", Family.OBJECT_TO_ARRAY),

    SET_INTERSECTION("$setIntersection", Family.SET),
    SET_UNION("$setUnion", Family.SET),
    SET_DIFFERENCE("$setDifference", Family.SET),

    CONCAT("$concat", Family.STRING),
    INDEX_OF_CP("$indexOfCP", Family.STRING),
    STRCASECMP("$strcasecmp", Family.STRING),
    SUBSTR_CP("$substrCP", Family.STRING),
    TO_LOWER("$toLower", Family.STRING),
    TO_UPPER("$toUpper", Family.STRING),
    REPLACE_ONE("$replaceOne", Family.STRING),
    BINARY_SIZE("$binarySize", Family.STRING),
    SPLIT("$split", Family.STRING),
    TRIM("$trim", Family.TRIM),
    LTRIM("$ltrim", Family.TRIM),
    RTRIM("$rtrim", Family.TRIM),

    SORT_ARRAY("$sortArray", Family.SORT_ARRAY);

    final String operator;
    final Family family;

    ExpressionType(String operator, Family family) {
      this.operator = operator;
      this.family = family;
    }
  }

  /**
   * The kind of value an expression yields, as far as it is known before it runs.
   */
  public enum ItemType {
    ANY, NULL, BOOLEAN, INT32, INT64, DOUBLE, DECIMAL128, STRING, ARRAY, OBJECT
  }

  /**
   * How many values an expression yields: a field path may yield none or, through arrays, several.
   */
  public enum Quantifier {
    ONE, ZERO_OR_ONE, ZERO_OR_MORE
  }

  public record ExpressionStaticType(ItemType item, Quantifier qty) {
    public boolean isItemNumeric() {
      return item == ItemType.INT32 || item == ItemType.INT64
          || item == ItemType.DOUBLE || item == ItemType.DECIMAL128;
    }
  }

  /** The static type of an operator whose result depends on its input. */
  static final ExpressionStaticType UNKNOWN =
      new ExpressionStaticType(ItemType.ANY, Quantifier.ZERO_OR_ONE);

  private static final Map<String, ExpressionType> OPERATORS = new HashMap<>();
  static {
    for (ExpressionType type : ExpressionType.values()) {
      if (type.operator != null) {
        OPERATORS.put(type.operator, type);
      }
    }
  }

  /** Operand count that has no upper limit. */
  static final int ANY_COUNT = Integer.MAX_VALUE;

  private static final MongoExpression[] NO_CHILDREN = new MongoExpression[0];

  protected final ExpressionType type;
  protected final String op;
  protected MongoExpression[] children = NO_CHILDREN;

  /**
   * @param op the operator name for messages, or null for an expression that is no operator
   */
  protected MongoExpression(ExpressionType type, String op) {
    this.type = type;
    this.op = op;
  }

  /**
   * Parses an expression: a string starting with "$" is a field path or a variable, a document
   * whose only key starts with "$" is an operator, any other document an object of expressions,
   * an array an array of expressions, and any other value a literal.
   */
  public static MongoExpression createExpression(BsonValue value) throws MongoSodaException {
    if (value.isString() && value.asString().getValue().startsWith("$")) {
      return new MongoPathExpr(value.asString().getValue());
    }
    if (value.isArray()) {
      return new MongoArrayExpr(createExpressions(value.asArray().getValues()));
    }
    if (value.isDocument()) {
      BsonDocument doc = value.asDocument();
      if (isOperator(doc)) {
        return createOperator(doc);
      }
      return MongoObjectExpr.createExpr(doc, false);
    }
    return new MongoLiteralOp(value, false);
  }

  /**
   * Splits a dotted path into its steps, keeping empty steps: "a..b" gives "a", "" and "b".
   */
  public static String[] parsePath(String path) {
    return path.split("\\.", -1);
  }

  static boolean isOperator(BsonDocument doc) {
    return !doc.isEmpty() && doc.getFirstKey().startsWith("$");
  }

  private static MongoExpression createOperator(BsonDocument doc) throws MongoSodaException {
    // An operator document holds the operator alone.
    if (doc.size() != 1) {
      throw MongoSodaException.buildException(MongoMessage.PSH_BAD_EXPR);
    }
    String name = doc.getFirstKey();
    ExpressionType type = OPERATORS.get(name);
    if (type == null) {
      throw MongoSodaException.buildException(MongoMessage.PSH_OP_NOT_SUPPORT, name);
    }
    BsonValue arg = doc.get(name);
    switch (type.family) {
      case LITERAL:         return new MongoLiteralOp(arg, true);
      case NUMERIC:         return new MongoNumericOp(type, arg);
      case NUMERIC1:        return new MongoNumeric1Op(type, arg);
      case ACCUMULATE:      return new MongoAccumulateOp(type, arg);
      case BOOLEAN:         return new MongoBooleanOp(type, arg);
      case COMP:            return new MongoCompOp(type, arg);
      case COND:            return new MongoCondOp(type, arg);
      case SWITCH:          return new MongoSwitchOp(type, arg);
      case IF_NULL:         return new MongoIfNullOp(type, arg);
      case LET:             return new MongoLetOp(type, arg);
      case ARRAY_OP:        return new MongoArrayOp(type, arg);
      case SET:             return new MongoSetOp(type, arg);
      case STRING:          return new MongoStringOp(type, arg);
      case TRIM:            return new MongoTrimStrOp(type, arg);
      case CONVERT:         return new MongoConvertOp(type, arg);
      case DATE_PARTS:      return new MongoDatePartsOp(type, arg);
      case MERGE_OBJECTS:   return new MongoMergeObjectOp(type, arg);
      case OBJECT_TO_ARRAY: return new MongoObjectToArrayOp(type, arg);
      case SORT_ARRAY:      return new MongoSortArrayOp(type, arg);
      case RAND:            return new MongoRandOp(type, arg);
      default:
        throw MongoSodaException.buildException(MongoMessage.PSH_OP_NOT_SUPPORT, name);
    }
  }

  public ExpressionType getExpressionType() {
    return type;
  }

  /**
   * Same as getExpressionType: each operator has its own type.
   */
  public ExpressionType getOpType() {
    return type;
  }

  /**
   * The operator name as written in the pipeline, such as "$add"; null for an expression that is
   * no operator.
   */
  public String getOp() {
    return op;
  }

  /**
   * The arguments at the positions the operator family documents; an optional argument not given
   * is null.
   */
  public MongoExpression[] getChildExpressions() {
    return children;
  }

  public ExpressionStaticType returnType() {
    return UNKNOWN;
  }

  /* Argument parsing for the operator families. */

  /**
   * The operands in the list form: the elements of an array, or a single value alone.
   */
  MongoExpression[] parseOperands(BsonValue arg, int min, int max) throws MongoSodaException {
    List<BsonValue> values = arg.isArray() ? arg.asArray().getValues() : Collections.singletonList(arg);
    if (values.size() < min || values.size() > max) {
      throw invalidArgs();
    }
    return createExpressions(values);
  }

  private static MongoExpression[] createExpressions(List<BsonValue> values) throws MongoSodaException {
    MongoExpression[] result = new MongoExpression[values.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = createExpression(values.get(i));
    }
    return result;
  }

  /**
   * The document form: a document whose fields are all among the names given.
   */
  BsonDocument parseFields(BsonValue arg, String... names) throws MongoSodaException {
    if (!arg.isDocument()) {
      throw invalidArgs();
    }
    List<String> allowed = Arrays.asList(names);
    for (String key : arg.asDocument().keySet()) {
      if (!allowed.contains(key)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, key, op);
      }
    }
    return arg.asDocument();
  }

  BsonValue requiredValue(BsonDocument doc, String name) throws MongoSodaException {
    BsonValue value = doc.get(name);
    if (value == null) {
      throw MongoSodaException.buildException(MongoMessage.PSH_OP_FIELD_MISSING, name, op);
    }
    return value;
  }

  MongoExpression requiredField(BsonDocument doc, String name) throws MongoSodaException {
    return createExpression(requiredValue(doc, name));
  }

  MongoExpression optionalField(BsonDocument doc, String name) throws MongoSodaException {
    BsonValue value = doc.get(name);
    return value == null ? null : createExpression(value);
  }

  MongoSodaException invalidArgs() {
    return MongoSodaException.buildException(MongoMessage.PSH_OP_INVALID_ARGS, op);
  }
}
