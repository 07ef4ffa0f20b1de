package oracle.ml.agg.expr;

import java.util.List;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$switch: {branches: [{case: c1, then: t1}, ...], default: d}}; the children are
 * [c1, t1, c2, t2, ..., d], with d null when there is no default.
 */
public class MongoSwitchOp extends MongoExpression {

  MongoSwitchOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    BsonDocument doc = parseFields(arg, "branches", "default");
    BsonValue branches = requiredValue(doc, "branches");
    if (!branches.isArray() || branches.asArray().isEmpty()) {
      throw invalidArgs();
    }
    List<BsonValue> values = branches.asArray().getValues();
    children = new MongoExpression[2 * values.size() + 1];
    for (int i = 0; i < values.size(); i++) {
      BsonDocument branch = parseFields(values.get(i), "case", "then");
      children[2 * i] = requiredField(branch, "case");
      children[2 * i + 1] = requiredField(branch, "then");
    }
    children[children.length - 1] = optionalField(doc, "default");
  }

  public static boolean isSwitchOp(ExpressionType type) {
    return type.family == Family.SWITCH;
  }
}
