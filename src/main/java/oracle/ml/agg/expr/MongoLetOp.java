package oracle.ml.agg.expr;

import java.util.Map;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$let: {vars: {v1: e1, ...}, in: e}}; the children are the values of the variables in order,
 * then the "in" expression.
 */
public class MongoLetOp extends MongoExpression {

  private final String[] varNames;

  MongoLetOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    BsonDocument doc = parseFields(arg, "vars", "in");
    BsonValue vars = requiredValue(doc, "vars");
    if (!vars.isDocument()) {
      throw invalidArgs();
    }
    BsonDocument varsDoc = vars.asDocument();
    varNames = new String[varsDoc.size()];
    children = new MongoExpression[varsDoc.size() + 1];
    int i = 0;
    for (Map.Entry<String, BsonValue> entry : varsDoc.entrySet()) {
      varNames[i] = entry.getKey();
      children[i++] = createExpression(entry.getValue());
    }
    children[i] = requiredField(doc, "in");
  }

  public String[] getVarNames() {
    return varNames;
  }
}
