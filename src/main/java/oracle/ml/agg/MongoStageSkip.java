package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * {$skip: n}, n a whole number, 0 or more.
 */
public class MongoStageSkip extends PipelineStage {

  private long skip;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    skip = getWholeNumber(stageVal, getStageType(), 0);
  }

  /**
   * The value as a long: a number of any BSON type that holds a whole value of at least min.
   */
  static long getWholeNumber(BsonValue value, StageType type, long min) throws MongoSodaException {
    if (!value.isNumber()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, type.getName(), value.getBsonType().toString());
    }
    BigDecimal number = BsonJsonUtils.asBigDecimal(value);
    try {
      if (number != null && number.longValueExact() >= min) {
        return number.longValueExact();
      }
    } catch (ArithmeticException e) {
      // not whole, or out of range
    }
    String text = number != null ? number.toPlainString() : String.valueOf(value.asNumber().doubleValue());
    throw MongoCmd.buildException(MongoMessage.RR_INVALID_VALUE, text, type.getName());
  }

  @Override
  public StageType getStageType() {
    return StageType.SKIP;
  }

  public long getSkip() {
    return skip;
  }
}
