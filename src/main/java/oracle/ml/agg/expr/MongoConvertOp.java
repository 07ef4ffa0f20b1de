package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A type conversion or test. $isNumber, $type and the $toXxx operators take one argument;
 * {$convert: {input, to, onError, onNull, format}} takes input and to, where to is a type or a
 * document {type, subtype}. The children always fill six positions: [input, onError, onNull, to,
 * subtype, format], null where not given.
 */
public class MongoConvertOp extends MongoExpression {

  /**
   * The target types of a conversion, by their names in a pipeline.
   */
  public enum ConvertLiterals {
    STRING("string"),
    BOOL("bool"),
    DATE("date"),
    INT("int"),
    LONG("long"),
    DOUBLE("double"),
    DECIMAL("decimal"),
    OBJECTID("objectId"),
    BINDATA("binData");

    private final String name;

    ConvertLiterals(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  MongoConvertOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    children = new MongoExpression[6];
    if (type != ExpressionType.CONVERT) {
      children[0] = parseOperands(arg, 1, 1)[0];
      return;
    }
    BsonDocument doc = parseFields(arg, "input", "to", "onError", "onNull", "format");
    children[0] = requiredField(doc, "input");
    children[1] = optionalField(doc, "onError");
    children[2] = optionalField(doc, "onNull");
    BsonValue to = requiredValue(doc, "to");
    if (to.isDocument() && !isOperator(to.asDocument())) {
      BsonDocument toDoc = parseFields(to, "type", "subtype");
      requiredValue(toDoc, "type");
      children[4] = optionalField(toDoc, "subtype");
    }
    children[3] = createExpression(to);
    children[5] = optionalField(doc, "format");
  }

  public static boolean isConvertOp(ExpressionType type) {
    return type.family == Family.CONVERT;
  }
}
