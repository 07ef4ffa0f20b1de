package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$collStats: {storageStats: {scale, analyzeTable, sample}}}: the collection's name and time,
 * and with storageStats its sizes divided by scale (1 by default). analyzeTable gathers the
 * table's statistics first, from the given sample percentage of its rows (100 by default).
 * latencyStats, queryExecStats and count are not supported.
 */
public class MongoStageCollStats extends PipelineStage {

  private boolean storageStatsRequired;
  private boolean analyzeTable;
  private int sample = 100;
  private int scale = 1;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    for (String key : doc.keySet()) {
      if (key.equals("latencyStats") || key.equals("queryExecStats") || key.equals("count")) {
        throw MongoCmd.buildException(MongoMessage.RR_NOT_SUP_STAGE_COLLST);
      }
    }
    checkFields(doc, "storageStats");
    BsonValue value = doc.get("storageStats");
    if (value == null) {
      return;
    }
    storageStatsRequired = true;
    BsonDocument storage = assertDocument(value);
    checkFields(storage, "scale", "analyzeTable", "sample");
    value = storage.get("scale");
    if (value != null) {
      if (!value.isNumber()) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_SCALE_TYPE);
      }
      scale = getInt(value, 1, MongoMessage.RR_INVALID_SCALE_VALUE);
    }
    value = storage.get("analyzeTable");
    if (value != null) {
      if (!value.isBoolean()) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_ANALYZE_TAB);
      }
      analyzeTable = value.asBoolean().getValue();
    }
    value = storage.get("sample");
    if (value != null) {
      if (!analyzeTable) {
        throw MongoCmd.buildException(MongoMessage.RR_SAMPLE_NO_ANALIZE);
      }
      sample = getInt(value, 1, MongoMessage.RR_SAMPLE_INVALID_NUM);
      if (sample > 100) {
        throw MongoCmd.buildException(MongoMessage.RR_SAMPLE_INVALID_NUM);
      }
    }
  }

  /**
   * The whole number the value holds, at least min.
   */
  private static int getInt(BsonValue value, int min, MongoMessage error) throws MongoSodaException {
    BigDecimal number = BsonJsonUtils.asBigDecimal(value);
    try {
      if (number != null && number.intValueExact() >= min) {
        return number.intValueExact();
      }
    } catch (ArithmeticException e) {
      // not whole, or out of range
    }
    throw MongoCmd.buildException(error);
  }

  @Override
  public StageType getStageType() {
    return StageType.COLLSTATS;
  }

  public boolean isStorageStatsRequired() {
    return storageStatsRequired;
  }

  public boolean getAnalyzeTable() {
    return analyzeTable;
  }

  public int getSample() {
    return sample;
  }

  public int getScale() {
    return scale;
  }
}
