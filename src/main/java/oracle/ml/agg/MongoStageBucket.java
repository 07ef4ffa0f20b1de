/*
 * Checks a $bucket stage document and rewrites it as a $group document, so the inherited group
 * logic does the accumulating. init checks the parts in turn: groupBy must be a field path or a
 * one-key operator document, and boundaries must be a strictly ascending array of at least two
 * values of one kind. Any default must be a constant outside [first, last). It then builds a group
 * with a null _id, runs the parent init on it, and sets the key expression from groupBy.
 */
package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * {$bucket: {groupBy: expr, boundaries: [b0, b1, ...], default: literal, output: {field: {accum:
 * expr}, ...}}}: groups the documents by the range [b(i), b(i+1)) that groupBy falls in, those
 * outside every range under default. The output is read as the fields of a $group; without it
 * each bucket counts its documents in "count".
 */
public class MongoStageBucket extends MongoStageGroup {

  private BsonArray boundaries;
  private BsonValue defaultValue;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "groupBy", "boundaries", "default", "output");
    BsonValue groupBy = doc.get("groupBy");
    if (groupBy == null) {
      throw MongoCmd.buildException(MongoMessage.RR_NO_GROUPBY_FIELD_SET);
    }
    // A string such as "$price" or a one-key document such as {"$floor": "$x"} passes, while a
    // literal such as 5 or "price" is rejected.
    if (!(groupBy.isString() && groupBy.asString().getValue().startsWith("$"))
        && !(groupBy.isDocument() && groupBy.asDocument().size() == 1
             && groupBy.asDocument().getFirstKey().startsWith("$"))) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_GROUPBY_EXPR);
    }
    BsonValue value = doc.get("boundaries");
    if (value == null || value.isNull()) {
      throw MongoCmd.buildException(MongoMessage.RR_BOUNDARIES_IS_NULL);
    }
    if (!value.isArray()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "boundaries", value.getBsonType().toString());
    }
    boundaries = value.asArray();
    if (boundaries.size() < 2) {
      throw MongoCmd.buildException(MongoMessage.RR_BOUNDARIES_SIZE_LESS);
    }
    // Each adjacent pair must strictly ascend, so [0, 10, 10] fails at i=2 where compare returns
    // 0. compare throws first on a mix such as [0, "a"].
    for (int i = 1; i < boundaries.size(); i++) {
      if (compare(boundaries.get(i - 1), boundaries.get(i)) >= 0) {
        throw MongoCmd.buildException(MongoMessage.RR_BOUNDARIES_ASC_ORDER);
      }
    }
    defaultValue = doc.get("default");
    // With boundaries [0, 100], a default of 100 or "other" is accepted, but 50 is rejected since
    // it falls in the range.
    if (defaultValue != null) {
      // The default is a constant, and must not fall in a range.
      if (defaultValue.isString() && defaultValue.asString().getValue().startsWith("$")
          || defaultValue.isDocument()
          || sameKind(defaultValue, boundaries.get(0))
             && compare(defaultValue, boundaries.get(0)) >= 0
             && compare(defaultValue, boundaries.get(boundaries.size() - 1)) < 0) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_DEFAULT_VAL);
      }
    }
    BsonDocument group = new BsonDocument("_id", BsonNull.VALUE);
    value = doc.get("output");
    // Without output, each bucket sums 1 per document into count.
    if (value == null) {
      group.put("count", new BsonDocument("$sum", new BsonInt32(1)));
    } else {
      BsonDocument output = assertDocument(value);
      // _id is reserved for the bucket key built from groupBy.
      if (output.containsKey("_id")) {
        throw MongoCmd.buildException(MongoMessage.RR_OUTPUT_CONTAIN_ID);
      }
      group.putAll(output);
    }
    super.init(group);
    keyExpression = MongoExpression.createExpression(groupBy);
  }

  /**
   * Any two numbers count as one kind, so int32 and double boundaries mix; other values must share
   * a BSON type.
   */
  private static boolean sameKind(BsonValue a, BsonValue b) {
    return a.isNumber() ? b.isNumber() : a.getBsonType() == b.getBsonType();
  }

  /**
   * Compares two boundaries: numbers by value, other values of one type by that type's order.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(BsonValue a, BsonValue b) throws MongoSodaException {
    // Non-numeric values must implement Comparable. Numbers go through BigDecimal, so 1 and 1.0
    // compare equal.
    if (!sameKind(a, b) || !(a instanceof Comparable) && !a.isNumber()) {
      throw MongoCmd.buildException(MongoMessage.RR_BOUNDARIES_MULT_TYPE);
    }
    if (a.isNumber()) {
      BigDecimal x = BsonJsonUtils.asBigDecimal(a);
      BigDecimal y = BsonJsonUtils.asBigDecimal(b);
      // A null from the conversion is reported the same way as a type mix.
      if (x == null || y == null) {
        throw MongoCmd.buildException(MongoMessage.RR_BOUNDARIES_MULT_TYPE);
      }
      return x.compareTo(y);
    }
    return ((Comparable) a).compareTo(b);
  }

  @Override
  public StageType getStageType() {
    return StageType.BUCKET;
  }

  public BsonArray getBoundaries() {
    return boundaries;
  }

  public BsonValue getDefault() {
    return defaultValue;
  }
}
