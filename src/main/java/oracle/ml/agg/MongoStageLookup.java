package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$lookup: {from, localField, foreignField, as}} or {$lookup: {from, pipeline, as}}, or both
 * forms at once: the documents of from whose foreignField equals the localField, run through the
 * pipeline, set as an array at the path as. let is not supported.
 */
public class MongoStageLookup extends PipelineStage {

  private String from;
  private String[] as;
  private String[] localField;
  private String[] foreignField;
  private PipelineStage pipeline;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    if (doc.containsKey("let")) {
      throw MongoCmd.buildException(MongoMessage.RR_LET_NOT_SUPPORTED);
    }
    checkFields(doc, "from", "localField", "foreignField", "as", "pipeline");
    from = getString(doc, "from", true);
    as = getPath(getString(doc, "as", true));
    String local = getString(doc, "localField", doc.containsKey("foreignField"));
    String foreign = getString(doc, "foreignField", local != null);
    if (local != null) {
      localField = getPath(local);
      foreignField = getPath(foreign);
    } else if (!doc.containsKey("pipeline")) {
      throw MongoCmd.buildException(MongoMessage.RR_MISSING_ARGUMENT, "localField", getStageType().getName());
    }
    pipeline = getPipeline(doc, "pipeline");
  }

  /**
   * The steps of a dotted field name, which must not start with "$".
   */
  private static String[] getPath(String value) throws MongoSodaException {
    if (value.startsWith("$")) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
    }
    return splitPath(value);
  }

  @Override
  public StageType getStageType() {
    return StageType.LOOKUP;
  }

  public String getFrom() {
    return from;
  }

  public String[] getAs() {
    return as;
  }

  public String[] getLocalField() {
    return localField;
  }

  public String[] getForeignField() {
    return foreignField;
  }

  /**
   * The first stage of the pipeline, or null.
   */
  public PipelineStage getPipeline() {
    return pipeline;
  }

  /**
   * The hint for the select of the joined documents: the command's hint.
   */
  public BsonValue getJoinHint() {
    return getHint();
  }
}
