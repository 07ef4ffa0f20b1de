/*
 * Parses $unwind, in its string or document form, into a split field path, an optional name for
 * the index field and a flag for keeping documents whose array is missing, null or empty. Both
 * forms end at getFieldPath, which checks the leading "$" and splits the rest with splitPath. The
 * document form first rejects unknown fields, then checks the type of each option.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$unwind: "$path"} or {$unwind: {path: "$path", includeArrayIndex: "field",
 * preserveNullAndEmptyArrays: bool}}: one document per element of the array at the path.
 */
public class MongoStageUnwind extends PipelineStage {

  private String[] path;
  private String includeArrayIndex;
  private boolean preserveNullAndEmptyArrays;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    String pathValue;
    if (stageVal.isString()) {
      pathValue = stageVal.asString().getValue();
    } else {
      BsonDocument doc = assertDocument(stageVal);
      // Unknown fields are rejected before any field is read, so a misspelled option fails even
      // when the path is valid.
      checkFields(doc, "path", "includeArrayIndex", "preserveNullAndEmptyArrays");
      BsonValue value = doc.get("path");
      if (value == null) {
        throw MongoCmd.buildException(MongoMessage.RR_MISSING_ARGUMENT, "path", getStageType().getName());
      }
      if (!value.isString()) {
        throw MongoCmd.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR);
      }
      pathValue = value.asString().getValue();
      value = doc.get("includeArrayIndex");
      if (value != null) {
        if (!value.isString()) {
          throw MongoCmd.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR);
        }
        includeArrayIndex = value.asString().getValue();
        // includeArrayIndex names a field to write, not a path, so a leading "$" is refused.
        if (includeArrayIndex.startsWith("$")) {
          throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
        }
      }
      value = doc.get("preserveNullAndEmptyArrays");
      if (value != null) {
        if (!value.isBoolean()) {
          throw MongoCmd.buildException(MongoMessage.RR_UNW_FIELD_NOT_BOOL);
        }
        preserveNullAndEmptyArrays = value.asBoolean().getValue();
      }
    }
    // The path is checked here for both forms; a path without "$" or with an empty step fails only
    // at this point.
    path = getFieldPath(pathValue);
  }

  /**
   * The steps of a field path "$a.b"; a path without the "$", or with an empty step, is rejected.
   */
  static String[] getFieldPath(String value) throws MongoSodaException {
    // Only one leading "$" is stripped, so a value starting with "$$" is rejected along with one
    // that lacks "$".
    if (!value.startsWith("$") || value.startsWith("$$")) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_PATH);
    }
    return splitPath(value.substring(1));
  }

  @Override
  public StageType getStageType() {
    return StageType.UNWIND;
  }

  public String[] getPath() {
    return path;
  }

  public String getIncludeArrayIndex() {
    return includeArrayIndex;
  }

  /**
   * Stays false unless the document form sets it to true.
   */
  public boolean getPreserveNullAndEmptyArrays() {
    return preserveNullAndEmptyArrays;
  }
}
