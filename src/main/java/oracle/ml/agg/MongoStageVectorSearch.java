/*
 * Checks a $vectorSearch stage and keeps the index name, the path, an optional query vector of
 * numbers and an int limit. The vector is kept as the BSON array and becomes text only when
 * appendVector writes it. appendVector reads the array without a null check, so it needs
 * hasQueryVector to be true.
 */
package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$vectorSearch: {index, path, queryVector: [numbers], numCandidates, limit}}: the limit
 * documents nearest to the query vector by the search index on path. numCandidates is read but the
 * index's search decides it.
 */
public class MongoStageVectorSearch extends PipelineStage {

  private String indexName;
  private String path;
  private BsonArray queryVector;
  private int limit;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "index", "path", "queryVector", "numCandidates", "limit");
    // index and path are both required strings; getString reports a missing one together with the
    // stage name.
    indexName = getString(doc, "index", true);
    path = getString(doc, "path", true);
    BsonValue value = doc.get("queryVector");
    // queryVector may be absent. When it is present, it must be a non-empty array, and every item
    // must convert to a BigDecimal, which appendVector relies on.
    if (value != null) {
      if (!value.isArray() || value.asArray().isEmpty()) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_VECTOR);
      }
      for (BsonValue item : value.asArray()) {
        if (BsonJsonUtils.asBigDecimal(item) == null) {
          throw MongoCmd.buildException(MongoMessage.RR_INVALID_VECTOR);
        }
      }
      queryVector = value.asArray();
    }
    value = doc.get("limit");
    if (value == null) {
      throw MongoCmd.buildException(MongoMessage.RR_MISSING_ARGUMENT, "limit", getStageType().getName());
    }
    // limit must be a whole number of at least 1. getWholeNumber accepts any long, so the check
    // below narrows it to an int; for example, 3000000000 is rejected.
    long n = MongoStageSkip.getWholeNumber(value, getStageType(), 1);
    if (n > Integer.MAX_VALUE) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_VALUE, Long.toString(n), getStageType().getName());
    }
    limit = (int) n;
    // numCandidates is only checked, never stored: it must be whole and at least limit. For
    // example, limit 10 with numCandidates 5 fails.
    value = doc.get("numCandidates");
    if (value != null) {
      MongoStageSkip.getWholeNumber(value, getStageType(), limit);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.VECTOR_SEARCH;
  }

  public String getIndexName() {
    return indexName;
  }

  public String getPath() {
    return path;
  }

  public int getLimit() {
    return limit;
  }

  public boolean hasQueryVector() {
    return queryVector != null;
  }

  /**
   * Writes the query vector in the text form of a vector: [1.5,2,-0.25].
   */
  public void appendVector(StringBuilder sb) {
    sb.append('[');
    for (int i = 0; i < queryVector.size(); i++) {
      BigDecimal number = BsonJsonUtils.asBigDecimal(queryVector.get(i));
      // stripTrailingZeros with toPlainString writes 2.0 as 2 and 1E-4 as 0.0001. A comma goes
      // before every item except the first.
      sb.append(i == 0 ? "" : ",").append(number.stripTrailingZeros().toPlainString());
    }
    sb.append(']');
  }
}
