package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$sample: {size: n}}: n documents at random, n a whole number or Infinity for all of them in
 * random order; or {$sample: {probability: p}}: each document with the probability p, 0 &lt; p
 * &lt; 1.
 */
public class MongoStageSample extends PipelineStage {

  private BsonValue size;
  private BigDecimal probability;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (!stageVal.isDocument() || stageVal.asDocument().size() != 1) {
      throw MongoCmd.buildException(MongoMessage.RR_SAMPLE_INVALID_DOC);
    }
    BsonDocument doc = stageVal.asDocument();
    BsonValue value = doc.get("size");
    if (value != null) {
      if (!value.isNumber() || (!isPositiveInfinite(value) && !isWhole(value))) {
        throw MongoCmd.buildException(MongoMessage.RR_SAMPLE_INVALID_NUM);
      }
      size = value;
      return;
    }
    value = doc.get("probability");
    if (value == null) {
      throw MongoCmd.buildException(MongoMessage.RR_SAMPLE_INVALID_DOC);
    }
    BigDecimal p = BsonJsonUtils.asBigDecimal(value);
    if (p == null || p.signum() <= 0 || p.compareTo(BigDecimal.ONE) >= 0) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_PROBABILITY);
    }
    // The sample clause of SQL takes a percentage.
    probability = p.movePointRight(2).stripTrailingZeros();
  }

  private static boolean isPositiveInfinite(BsonValue value) {
    return value.isDouble() && value.asDouble().getValue() == Double.POSITIVE_INFINITY;
  }

  private static boolean isWhole(BsonValue value) {
    BigDecimal number = BsonJsonUtils.asBigDecimal(value);
    return number != null && number.signum() >= 0 && number.stripTrailingZeros().scale() <= 0;
  }

  @Override
  public StageType getStageType() {
    return StageType.SAMPLE;
  }

  /**
   * The probability as a percentage, or null for a sample by size.
   */
  public BigDecimal getProbability() {
    return probability;
  }

  public BsonValue getSize() {
    return size;
  }

  public boolean isPositiveInfinite() {
    return size != null && isPositiveInfinite(size);
  }
}
