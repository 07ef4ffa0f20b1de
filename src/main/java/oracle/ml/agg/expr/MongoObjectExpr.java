package oracle.ml.agg.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * An object of expressions, {k1: e1, k2: e2, ...}, in the order of its keys; the values are the
 * children.
 */
public class MongoObjectExpr extends MongoExpression {

  private static final ExpressionStaticType OBJECT_TYPE =
      new ExpressionStaticType(ItemType.OBJECT, Quantifier.ONE);

  private final LinkedHashMap<String, MongoExpression> fields = new LinkedHashMap<>();

  public MongoObjectExpr() {
    super(ExpressionType.OBJ_EXPR, null);
  }

  public MongoObjectExpr(String key, MongoExpression value) {
    this();
    add(key, value);
  }

  /**
   * Parses a value as an expression; a document that is no operator becomes an object whose values
   * are parsed the same way. In a projection its keys are dotted paths, which the projection
   * checks itself; elsewhere a key is a field name, with no "." and no leading "$".
   */
  public static MongoExpression createExpr(BsonValue value, boolean projection)
      throws MongoSodaException {
    if (!value.isDocument() || isOperator(value.asDocument())) {
      return createExpression(value);
    }
    MongoObjectExpr result = new MongoObjectExpr();
    for (Map.Entry<String, BsonValue> entry : value.asDocument().entrySet()) {
      String key = entry.getKey();
      if (!projection) {
        if (key.startsWith("$")) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
        }
        if (key.indexOf('.') >= 0) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_CHAR_IN_NAME);
        }
      }
      result.add(key, createExpr(entry.getValue(), projection));
    }
    return result;
  }

  /**
   * Sets the value of a key; a key set again keeps its place.
   */
  public void add(String key, MongoExpression value) {
    fields.put(key, value);
  }

  public MongoExpression getExpression(String key) {
    return fields.get(key);
  }

  public Set<String> getKeys() {
    return fields.keySet();
  }

  public Set<Map.Entry<String, MongoExpression>> getEntries() {
    return fields.entrySet();
  }

  public boolean isEmpty() {
    return fields.isEmpty();
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return fields.values().toArray(new MongoExpression[0]);
  }

  @Override
  public ExpressionStaticType returnType() {
    return OBJECT_TYPE;
  }
}
