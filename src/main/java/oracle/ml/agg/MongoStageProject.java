/*
 * Parses a $project stage value into a nested object expression plus a projection mode. init
 * checks that the value is a non-empty document and takes a boolean or numeric _id out into
 * removeKey. It then normalizes each remaining entry, turning dotted keys into nested single-key
 * objects and merging entries that share a top-level key. Each normalized value goes through
 * setMode, which keeps the first mode seen and throws when a later entry asks for the other of
 * include or exclude.
 */
package oracle.ml.agg;

import java.util.AbstractMap;
import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * This class represents the information of the Mongo project stage.
 */
public class MongoStageProject extends PipelineStage {

  enum ProjectionMode {
    EXCLUDE,
    INCLUDE,
    SET;
  }
  
  /**
   * True when _id was given as false or a zero number, so the stage drops _id.
   */
  protected boolean removeKey;
  protected MongoObjectExpr projection;
  protected ProjectionMode projectionMode;
  
  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (!stageVal.isDocument()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$project", stageVal.getBsonType().toString());
    }
    
    BsonDocument selector = stageVal.asDocument();
    int size = selector.size();
    if (size == 0) {
      throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
    }
    
    BsonValue idValue = selector.get("_id");
    if (idValue != null) {
      // Only a boolean or numeric _id counts as a flag; an expression _id stays in the selector
      // and is projected like any other field.
      Boolean incExclude = getIncExc(idValue);
      if (incExclude != null) {
        removeKey = !incExclude;
        // Taking _id out keeps it away from the loop and its mode check, so {_id: 0, a: 1} is not
        // rejected as mixed.
        selector.remove("_id");
        size--;
      }
    }
    
    // When _id was the only entry, as in {_id: 0}, the mode defaults to INCLUDE and the projection
    // stays empty.
    if (size == 0) {
      projectionMode = ProjectionMode.INCLUDE;
    }
    
    projection = new MongoObjectExpr();
    for (Map.Entry<String, BsonValue> entry : selector.entrySet()) {
      Map.Entry<String, MongoExpression> e = getNormalizedEntry(entry);
      merge(projection, e.getKey(), e.getValue());
    }
  }
  
  @Override
  public StageType getStageType() {
    return StageType.PROJECT;
  }
  
  /**
   * Adds key to result; when both the stored and the new value are objects they merge key by key
   * recursively, so "a.b": 1 and "a.c": 1 become a: {b: 1, c: 1}, while "a": 1 next to "a.b": 1
   * throws a conflict.
   */
  protected void merge(MongoObjectExpr result, String key, MongoExpression value)
      throws MongoSodaException {
    MongoExpression existing = result.getExpression(key);
    if (existing == null) {
      result.add(key, value);
    } else if (existing.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR &&
               value.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
      MongoObjectExpr existingChild = (MongoObjectExpr)existing;
      MongoObjectExpr newChild = (MongoObjectExpr)value;
      for (Map.Entry<String, MongoExpression> e : newChild.getEntries()) {
        merge(existingChild, e.getKey(), e.getValue());
      }
    } else {
      throw MongoCmd.buildException(MongoMessage.RR_PROJECT_CONFLICT, key);
    }
  }

  protected Map.Entry<String, MongoExpression> getNormalizedEntry(
      Map.Entry<String, BsonValue> entry) throws MongoSodaException {
    String key = entry.getKey();
    MongoExpression value = getNormalizedExpression(entry.getValue());
    
    return normalizeEntry(key, value);
  }

  /**
   * Rejects an empty key, a key starting with $ other than $id, $db and $ref, and a trailing dot,
   * then wraps the value from the last path step inward: "a.b.c" with 1 becomes key a with {b: {c:
   * 1}}.
   */
  protected Map.Entry<String, MongoExpression> normalizeEntry(String key, MongoExpression value) throws MongoSodaException {
    if (key.isEmpty()) {
      throw MongoCmd.buildException(MongoMessage.RR_PROJ_PATH_EMPTY);
    }
    
    // is this entry.key a valid top level symbol?
    if (key.startsWith("$") &&
        !"$id".equals(key) &&
        !"$db".equals(key) &&
        !"$ref".equals(key)) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
    }

    if (key.endsWith(".")) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_END);
    }
    
    String[] steps = MongoExpression.parsePath(key);
    // Stops before steps[0], which becomes the returned key; an empty inner step as in "a..b"
    // throws.
    for (int j = steps.length - 1; j > 0; j--) {
      if (steps[j].isEmpty()) {
        throw MongoCmd.buildException(MongoMessage.RR_PROJ_PATH_EMPTY);
      }
      value = new MongoObjectExpr(steps[j], value);
    }
    return new AbstractMap.SimpleEntry<>(steps[0], value);
  }
  
  /**
   * In SET mode the value is parsed as a plain expression; otherwise a boolean or number is read
   * as a flag, and anything else is parsed with createExpr and normalized.
   */
  private MongoExpression getNormalizedExpression(BsonValue value) throws MongoSodaException {
    if (projectionMode == ProjectionMode.SET) {
      return normalizeAndSetMode(MongoExpression.createExpression(value));
    }
    
    Boolean b = getIncExc(value);
    if (b == null) {
      MongoExpression expr = MongoObjectExpr.createExpr(value, true);
      // normalize the expression
      return normalizeAndSetMode(expr);
    }
    if (b) {
      setMode(ProjectionMode.INCLUDE);
      return MongoLiteralOp.TRUE;
    }
    setMode(ProjectionMode.EXCLUDE);
    return MongoLiteralOp.FALSE;
  }
    
  /**
   * Returns null for non-boolean, non-numeric types so callers treat them as expressions; a number
   * is true when nonzero, so 0.0 excludes and 2 includes.
   */
  private Boolean getIncExc(BsonValue value) throws MongoSodaException {
    switch (value.getBsonType()) {
    case BOOLEAN:
      return value.asBoolean().getValue();
    case DECIMAL128:
      // Decimal128, like a double, counts as included for any nonzero value.
      return value.asDecimal128().doubleValue() != 0.0;
    case DOUBLE:
      return value.asDouble().doubleValue() != 0.0;
    case INT64:
      return value.asInt64().longValue() != 0;
    case INT32:
      return value.asInt32().intValue() != 0;
    default:
      return null;
    }
  }
  
  private MongoExpression normalizeAndSetMode(MongoExpression expression) throws MongoSodaException {
    switch (expression.getExpressionType()) {
    case LITERAL:
      {
        if (projectionMode == ProjectionMode.SET) {
          return expression;
        }
        MongoLiteralOp op = (MongoLiteralOp)expression;
        BsonValue value = op.getValue();
        Boolean val = null;
        // A literal for which isDollarLiteral holds keeps its value even when numeric and sets
        // INCLUDE instead of acting as a flag.
        if (!op.isDollarLiteral() && ((val = getIncExc(value)) != null)) {
          if (val) {
            setMode(ProjectionMode.INCLUDE);
            return MongoLiteralOp.TRUE;
          } else {
            setMode(ProjectionMode.EXCLUDE);
            return MongoLiteralOp.FALSE;
          }
        }
        setMode(ProjectionMode.INCLUDE);
        return expression;
      }
    case OBJ_EXPR:
      MongoObjectExpr obj = (MongoObjectExpr)expression;
      // An empty nested object throws; each nested key gets the same path rules and merge, so
      // dotted keys inside nested objects also expand.
      if (obj.isEmpty()) {
        throw MongoCmd.buildException(MongoMessage.RR_BAD_NESTED_PROJECT);
      }
      MongoObjectExpr newObject = new MongoObjectExpr();
      for (String key : obj.getKeys()) {
        MongoExpression newExpr = normalizeAndSetMode(obj.getExpression(key));
        Map.Entry<String, MongoExpression> newEntry = normalizeEntry(key, newExpr);
        merge(newObject, newEntry.getKey(), newEntry.getValue());
      }
      return newObject;  
    default:
      setMode(ProjectionMode.INCLUDE);
      return expression;
    }
  }

  /**
   * A SET mode accepts any later mode without change; otherwise the first mode stays and a
   * different one throws a mixed-projection exception.
   */
  private void setMode(ProjectionMode value) throws MongoSodaException {
    if (projectionMode == null) {
      projectionMode = value;
    } else if (projectionMode == value || projectionMode == ProjectionMode.SET) {
      // same mode, or SET mode which accepts any value
    } else { 
      throw MongoCmd.buildException(MongoMessage.RR_MIXED_PROJECT);
    }
  }
  
  public MongoObjectExpr getProjection() {
    return projection;
  }
  
  public ProjectionMode getMode() {
    return projectionMode;
  }

  public boolean removeKey() {
    return removeKey;
  }
}
