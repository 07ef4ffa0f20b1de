/*
 * Parses and checks the body of a $group aggregation stage into parallel arrays: one output field
 * name, one accumulator and one input expression per entry, plus the grouping key. init must run
 * first, since every getter only returns what it built. The key ends up in exactly one of two
 * forms: a single expression, or an ordered map of per-field expressions. For $top and $bottom
 * entries, the sortBy document is also kept, keyed by the entry's position. A sort order for
 * $first/$last can be attached afterwards through setFirstLastOrder.
 */
package oracle.ml.agg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Enum constant names include the leading "$", so MongoAccumulator.valueOf("$sum") maps a stage
 * operator name straight to its constant.
 */
public class MongoStageGroup extends PipelineStage {
  // Accumulators for the $group stage
  public enum MongoAccumulator {
    $avg(false),
    $max(false),
    $min(false),
    $stdDevPop(false),
    $stdDevSamp(false),
    $sum(false),
    $addToSet(false),
    $count(false),
    $first(false),
    $last(false),
    $merge(false),
    $push(false),
    $top(false),
    $bottom(false);

    /**
     * Every constant currently passes false; the no-argument constructor also delegates with
     * false.
     */
    private final boolean preview;

    MongoAccumulator() {
      this(false);
    }

    MongoAccumulator(boolean preview) {
      this.preview = preview;
    }

    public boolean isPreview() {
      return preview;
    }
  }

  /**
   * Set only when _id is a multi-field or non-operator document; otherwise null and keyExpression
   * is used instead.
   */
  private LinkedHashMap<String, MongoExpression> keyExpressions;
  private int size;
  private MongoStageSort firstLastOrder = null;
  protected String[] fields;
  protected MongoAccumulator[] accumulators;
  protected MongoExpression[] expressions;
  protected Map<Integer, BsonDocument> topBottomSortBy = null;
  protected MongoExpression keyExpression;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument document = assertDocument(stageVal);
    BsonValue keyVal = document.get("_id");
    if (keyVal == null) {
      throw MongoSodaException.buildException(MongoMessage.RR_NO_ID_IN_GBY);
    }
    else if (keyVal.isDocument() && !keyVal.asDocument().isEmpty()) {
      BsonDocument keyDoc = keyVal.asDocument();
      // A one-key document whose key starts with "$", such as {$abs: "$x"}, is one operator
      // expression, while {a: "$x"} becomes a per-field key.
      if (keyDoc.size() == 1 && keyDoc.getFirstKey().startsWith("$")) {
        // $group: {_id: {$abs: "fieldName"},..} -- This is an operator expression, same as "_id: "expr""
        keyExpression = MongoExpression.createExpression(keyVal);
      }
      else {
        setKeyExpressions(keyDoc);
      }
    }
    else {
      // "_id": is not a document or is an empty object - this is a constant expression
      keyExpression = MongoExpression.createExpression(keyVal);
    }

    // Safe to subtract one because _id was confirmed present above; e.g. {_id: "$a", total: {$sum:
    // 1}, n: {$count: {}}} gives size 2.
    size = document.size() - 1;
    accumulators = new MongoAccumulator[size];
    expressions = new MongoExpression[size];
    fields = new String[size];

    // idx advances only for non-_id entries, so fields, accumulators and expressions stay aligned
    // by position; the example yields fields ["total", "n"] and accumulators [$sum, $count].
    int idx = 0;
    for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
      String key = entry.getKey();
      if ("_id".equals(key)) {
        continue;
      }
      fields[idx] = key;
      BsonValue value = entry.getValue();
      if (!value.isDocument()) {
        throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_OBJ.get("$group", key));
      }
      BsonDocument doc = value.asDocument();
      if (doc.size() != 1) {
        throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_SINGL.get("$group", key));
      }
      // From here key holds the accumulator name, while fields[idx] still holds the output field
      // name used in error messages.
      key = doc.getFirstKey();
      try {
        accumulators[idx] = MongoAccumulator.valueOf(key);
      }
      catch (IllegalArgumentException e) {
        throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_ACCUM.get("$group", fields[idx], key));
      }

      // For $top and $bottom accumulators, the expression is an object and must have "sortBy" and "output" fields
      MongoExpression expr;
      if (accumulators[idx] == MongoAccumulator.$top || accumulators[idx] == MongoAccumulator.$bottom) {
        // Created lazily before the call below, because getTopBottomExpression writes into this
        // map and needs it non-null.
        if (topBottomSortBy == null) {
          topBottomSortBy = new HashMap<>(1);
        }
        expr = getTopBottomExpression(doc.get(key), idx, accumulators[idx]);
      }
      else {
        expr = MongoExpression.createExpression(doc.get(key));
      }
      expressions[idx] = expr;

      // $first, $last and $addToSet do not accept an array expression in $group
      if ((accumulators[idx] == MongoAccumulator.$first ||
          accumulators[idx] == MongoAccumulator.$last ||
          accumulators[idx] == MongoAccumulator.$addToSet) &&
          expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_EXPR) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_EXPR_ACCUM.get(accumulators[idx]));
      }

      // $count is an exception since in $group it must be an empty object
      if (accumulators[idx] == MongoAccumulator.$count &&
          (expr.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR || expr.getChildExpressions().length != 0)) {
        throw new MongoSodaException(MongoMessage.RR_GBY_BAD_COUNT.get());
      }
      idx++;
    }
  }

  /**
   * Preserves the key document's field order, because LinkedHashMap iterates in insertion order.
   */
  private void setKeyExpressions(BsonDocument keyVal) throws MongoSodaException {
    keyExpressions = new LinkedHashMap<String, MongoExpression>();
    for (Map.Entry<String, BsonValue> entry : keyVal.entrySet()) {
      MongoExpression expr = MongoExpression.createExpression(entry.getValue());
      keyExpressions.put(entry.getKey(), expr);
    }
  }

  /**
   * Requires topBottomSortBy to be already created; the value must be an object holding exactly
   * sortBy and output, e.g. {sortBy: {score: -1}, output: "$name"}.
   */
  protected MongoExpression getTopBottomExpression(BsonValue topBottomValue, int accumPosition, MongoAccumulator accum) throws MongoSodaException {
    if (!topBottomValue.isDocument()) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_ACCUM_INPUT.get(accum.toString(), "object"));
    }
    BsonDocument doc = topBottomValue.asDocument();
    if (!doc.containsKey("sortBy") || !doc.containsKey("output")) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_TOP_BOT_ACUM.get(accum.toString()));
    }
    // Together with the containsKey check, this means the document has exactly two keys, so extra
    // keys are rejected.
    if (doc.size() > 2) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_TOP_BOT_ACUM.get(accum.toString()));
    }

    // Validate sortBy
    BsonValue sortBy = doc.get("sortBy");
    if (!sortBy.isDocument()) {
      throw new MongoSodaException(MongoMessage.RR_ACCUM_MISSING_FIELD.get("sortBy", accum.toString()));
    }
    BsonDocument sortDoc = sortBy.asDocument();
    // Stored before its keys are validated; an invalid entry still throws, which stops parsing.
    topBottomSortBy.put(accumPosition, sortDoc);
    for (Map.Entry<String, BsonValue> entry : sortDoc.entrySet()) {
      String key = entry.getKey();
      if (key.isEmpty()) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_KEY);
      }
      BsonValue val = entry.getValue();
      if (!BsonJsonUtils.isNumber(val)) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE);
      }
      int order = BsonJsonUtils.asNumber(val).intValue();
      // Each sort field must be ascending (1) or descending (-1), so a value such as 2 or 0 is
      // rejected.
      if (order != 1 && order != -1) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE);
      }
    }

    // Only output becomes the returned expression; its sort order is reached via
    // getTopBottomSortBy at the same position.
    return MongoExpression.createExpression(doc.get("output"));
  }

  @Override
  public StageType getStageType() {
    return StageType.GROUP;
  }

  public MongoExpression getKeyExpression() {
    return this.keyExpression;
  }

  public LinkedHashMap<String, MongoExpression> getKeyExpressions() {
    return keyExpressions;
  }

  /**
   * Returns the internal array itself, indexed in parallel with getAccumulators and
   * getExpressions.
   */
  public String[] getFields() {
    return fields;
  }

  public MongoAccumulator[] getAccumulators() {
    return accumulators;
  }

  public MongoExpression[] getExpressions() {
    return expressions;
  }

  // Returns a Map of the position and the details of the $top/$bottom accumulators in $group
  // The map maps from accumulator position to the "sortBy" document
  public Map<Integer, BsonDocument> getTopBottomSortBy() {
    return topBottomSortBy;
  }

  /**
   * Only stored here; nothing in this class reads it apart from the getter below.
   */
  public void setFirstLastOrder(MongoStageSort firstLastOrder) {
    this.firstLastOrder = firstLastOrder;
  }

  public MongoStageSort getFirstLastOrder() {
    return this.firstLastOrder;
  }

}
