package oracle.ml.agg.expr;

import java.util.Arrays;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

/**
 * A field path "$a.b" (read from $$CURRENT) or a variable with an optional path, "$$name.a.b".
 */
public class MongoPathExpr extends MongoExpression {

  private static final ExpressionStaticType PATH_TYPE =
      new ExpressionStaticType(ItemType.ANY, Quantifier.ZERO_OR_MORE);

  private final String variable;
  private final String[] steps;

  /**
   * @param path the path as written, starting with "$" or "$$"
   */
  public MongoPathExpr(String path) throws MongoSodaException {
    super(ExpressionType.PATH_EXPR, null);
    if (!path.startsWith("$")) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_PATH);
    }
    boolean isVariable = path.startsWith("$$");
    String rest = path.substring(isVariable ? 2 : 1);
    if (rest.isEmpty()) {
      throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_PATH_EXPR);
    }
    if (rest.indexOf('\0') >= 0) {
      throw MongoSodaException.buildException(MongoMessage.RR_PATH_WITH_NULL_CHAR);
    }
    if (rest.endsWith(".")) {
      throw MongoSodaException.buildException(MongoMessage.RR_DOT_IN_END_PATH_EXP);
    }
    String[] parts = parsePath(rest);
    for (String part : parts) {
      if (part.isEmpty()) {
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_PATH);
      }
      if (part.startsWith("$")) {
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
      }
    }
    if (isVariable) {
      variable = parts[0];
      steps = Arrays.copyOfRange(parts, 1, parts.length);
    } else {
      variable = "CURRENT";
      steps = parts;
    }
  }

  /**
   * The field names after the variable.
   */
  public String[] getSteps() {
    return steps;
  }

  /**
   * The variable the path starts from: "CURRENT" for a plain field path, "ROOT", or the name of a
   * variable bound by $let, $map, $filter or $reduce.
   */
  public String getVariable() {
    return variable;
  }

  @Override
  public ExpressionStaticType returnType() {
    return PATH_TYPE;
  }
}
