/*
 * Parses $sortArray, keeping the input expression as the only child and the sortBy value as
 * written, which is checked here but not parsed as an expression.
 */
package oracle.ml.agg.expr;

import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$sortArray: {input, sortBy}}; the child is the input array. sortBy is 1 or -1 to sort whole
 * elements, or a document of fields each with 1 or -1.
 */
public class MongoSortArrayOp extends MongoExpression {

  private final BsonValue sortBy;

  MongoSortArrayOp(ExpressionType type, BsonValue arg) throws MongoSodaException {
    super(type, type.operator);
    BsonDocument doc = parseFields(arg, "input", "sortBy");
    children = new MongoExpression[] { requiredField(doc, "input") };
    sortBy = requiredValue(doc, "sortBy");
    // A document names fields to sort by: it must be nonempty, and each key nonempty with a value
    // that isSortDirection accepts.
    if (sortBy.isDocument()) {
      if (sortBy.asDocument().isEmpty()) {
        throw invalidArgs();
      }
      for (Map.Entry<String, BsonValue> entry : sortBy.asDocument().entrySet()) {
        if (entry.getKey().isEmpty()) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_SORTBY_KEY);
        }
        if (!BsonJsonUtils.isSortDirection(entry.getValue())) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_SORTBY_VALUE);
        }
      }
    } else if (!BsonJsonUtils.isSortDirection(sortBy)) {
      // Reached when sortBy is not a document and isSortDirection rejects it as a whole-element
      // direction.
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_SORTBY_VALUE);
    }
  }

  public BsonValue getSortBy() {
    return sortBy;
  }
}
