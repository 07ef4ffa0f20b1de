package oracle.ml.agg;

import java.util.Arrays;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * One stage of an aggregation pipeline, parsed from its stage document {$name: value}. The stages
 * of a pipeline are chained: getPreceding gives the stage that this one precedes, that is the next
 * stage, so a (sub-)pipeline is handed on as its first stage.
 */
public abstract class PipelineStage {

  /**
   * The stages, by their names in a pipeline.
   */
  public enum StageType {
    COUNT("$count"),
    LIMIT("$limit"),
    GROUP("$group"),
    SKIP("$skip"),
    MATCH("$match"),
    SORT("$sort"),
    PROJECT("$project"),
    ADD_FIELDS("$addFields"),
    SET("$set"),
    UNSET("$unset"),
    LOOKUP("$lookup"),
    REPLACE_ROOT("$replaceRoot"),
    UNWIND("$unwind"),
    FACET("$facet"),
    UNIONWITH("$unionWith"),
    BUCKET("$bucket"),
    SAMPLE("$sample"),
    SQL("$sql"),
    VECTOR_SEARCH("$vectorSearch"),
    LIST_SEARCH_INDEXES("$listSearchIndexes"),
    COLLSTATS("$collStats"),
    INDEXSTATS("$indexStats"),
    DOCUMENTS("$documents"),
    EXTERNAL("$external"),
    OUT("$out"),
    MERGE("$merge"),
    CHANGE_STREAM("$changeStream");

    private final String name;

    StageType(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  private BsonValue hint;
  private PipelineStage preceding;

  /**
   * Reads the stage's value (the value under its name) and rejects a malformed one.
   */
  abstract void init(BsonValue stageVal) throws MongoSodaException;

  public abstract StageType getStageType();

  /**
   * The hint of the command that runs the pipeline, or null.
   */
  public BsonValue getHint() {
    return hint;
  }

  /**
   * The stage that follows this one in its pipeline, or null for the last.
   */
  public PipelineStage getPreceding() {
    return preceding;
  }

  BsonDocument assertDocument(BsonValue stageVal) throws MongoSodaException {
    if (!stageVal.isDocument()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, getStageType().getName(),
                                    stageVal.getBsonType().toString());
    }
    return stageVal.asDocument();
  }

  /**
   * The string under the field, or null when it is missing and not required.
   */
  String getString(BsonDocument doc, String field, boolean required) throws MongoSodaException {
    BsonValue value = doc.get(field);
    if (value == null) {
      if (required) {
        throw MongoCmd.buildException(MongoMessage.RR_MISSING_ARGUMENT, field, getStageType().getName());
      }
      return null;
    }
    if (!value.isString()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, field, value.getBsonType().toString());
    }
    return value.asString().getValue();
  }

  /**
   * The steps of a dotted path; an empty step is rejected.
   */
  static String[] splitPath(String value) throws MongoSodaException {
    String[] steps = MongoExpression.parsePath(value);
    for (String step : steps) {
      if (step.isEmpty()) {
        throw MongoCmd.buildException(MongoMessage.RR_INVALID_PATH);
      }
    }
    return steps;
  }

  /**
   * Rejects a field of the stage document that is not among the names given.
   */
  void checkFields(BsonDocument doc, String... names) throws MongoSodaException {
    for (String key : doc.keySet()) {
      if (!Arrays.asList(names).contains(key)) {
        throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, getStageType().getName());
      }
    }
  }

  /**
   * Parses one stage document, {$name: value}.
   *
   * @param hint the command's hint, handed to the stage and to those of its sub-pipelines
   */
  public static PipelineStage createStage(BsonValue stageDoc, BsonValue hint) throws MongoSodaException {
    if (!stageDoc.isDocument()) {
      throw MongoCmd.buildException(MongoMessage.RR_STAGE_NOT_OBJECT);
    }
    BsonDocument doc = stageDoc.asDocument();
    if (doc.size() != 1) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_STAGE);
    }
    String name = doc.getFirstKey();
    PipelineStage stage;
    switch (name) {
      case "$count":              stage = new MongoStageCount(); break;
      case "$limit":              stage = new MongoStageLimit(); break;
      case "$group":              stage = new MongoStageGroup(); break;
      case "$skip":               stage = new MongoStageSkip(); break;
      case "$match":              stage = new MongoStageMatch(); break;
      case "$sort":               stage = new MongoStageSort(); break;
      case "$project":            stage = new MongoStageProject(); break;
      case "$addFields":          stage = new MongoStageAddFields(StageType.ADD_FIELDS); break;
      case "$set":                stage = new MongoStageAddFields(StageType.SET); break;
      case "$unset":              stage = new MongoStageUnset(); break;
      case "$lookup":             stage = new MongoStageLookup(); break;
      case "$replaceRoot":        stage = new MongoStageReplaceRoot(); break;
      case "$unwind":             stage = new MongoStageUnwind(); break;
      case "$facet":              stage = new MongoStageFacet(); break;
      case "$unionWith":          stage = new MongoStageUnionWith(); break;
      case "$bucket":             stage = new MongoStageBucket(); break;
      case "$sample":             stage = new MongoStageSample(); break;
      case "$sql":                stage = new MongoStageSQL(); break;
      case "$vectorSearch":       stage = new MongoStageVectorSearch(); break;
      case "$listSearchIndexes":  stage = new MongoStageListSearchIndexes(); break;
      case "$collStats":          stage = new MongoStageCollStats(); break;
      case "$indexStats":         stage = new MongoStageIndexStats(); break;
      case "$documents":          stage = new MongoStageDocuments(); break;
      case "$external":           stage = new MongoStageExternal(); break;
      case "$out":                stage = new MongoStageOut(); break;
      case "$merge":              stage = new MongoStageMerge(); break;
      case "$changeStream":       stage = new MongoStageChangeStream(); break;
      default:
        throw MongoCmd.buildException(MongoMessage.PSH_STAGE_NOT_SUPPORT, name);
    }
    stage.hint = hint;
    stage.init(doc.get(name));
    return stage;
  }

  /**
   * Parses the stage documents of a pipeline and chains them; returns the first stage, or null
   * for an empty pipeline. A $group or $bucket right after a $sort takes that order for its
   * $first and $last.
   */
  public static PipelineStage createPipeline(Iterable<? extends BsonValue> stageDocs, BsonValue hint)
    throws MongoSodaException {
    PipelineStage first = null;
    PipelineStage last = null;
    for (BsonValue stageDoc : stageDocs) {
      PipelineStage stage = createStage(stageDoc, hint);
      if (last == null) {
        first = stage;
      } else {
        last.preceding = stage;
        if (last instanceof MongoStageSort && stage instanceof MongoStageGroup) {
          ((MongoStageGroup) stage).setFirstLastOrder((MongoStageSort) last);
        }
      }
      last = stage;
    }
    return first;
  }

  /**
   * Joins a pipeline to the builder as the aggregate command runs it: an output stage ($out,
   * $merge) that ends it first, then the source (a first $documents, $collStats, $indexStats,
   * $external or $changeStream, else the collection), then the other stages in order; returns the
   * statement.
   *
   * @param first the pipeline's first stage, null for an empty pipeline
   * @param collName the collection it reads, null for none
   */
  public static MongoStageSQL build(SQLStageBuilder builder, PipelineStage first, String collName)
    throws MongoSodaException {
    PipelineStage last = first;
    while (last != null && last.getPreceding() != null) {
      last = last.getPreceding();
    }
    if (last instanceof MongoStageOut) {
      builder.setOutputCollection((MongoStageOut) last);
    } else if (last instanceof MongoStageMerge) {
      builder.setMergeCollection((MongoStageMerge) last, collName);
    } else {
      last = null;
    }
    PipelineStage stage = first == last ? null : first;
    if (stage instanceof MongoStageDocuments) {
      builder.setDocumentsCollection((MongoStageDocuments) stage);
    } else if (stage instanceof MongoStageCollStats) {
      builder.setCollStatsWithClause((MongoStageCollStats) stage, collName);
    } else if (stage instanceof MongoStageIndexStats) {
      builder.setIndexStatsWithClause((MongoStageIndexStats) stage, collName);
    } else if (stage instanceof MongoStageExternal) {
      builder.setExternalCollection((MongoStageExternal) stage);
    } else if (stage instanceof MongoStageChangeStream) {
      builder.setChangeStreamCollection((MongoStageChangeStream) stage, collName);
    } else {
      builder.setStartingCollection(collName);
      stage = null;
    }
    stage = stage == null ? first : stage.getPreceding();
    for (; stage != null && stage != last; stage = stage.getPreceding()) {
      AbstractSQLStageBuilder.AddStageResult result = builder.addStage(stage);
      if (!result.success()) {
        throw new MongoSodaException(result.getFailureReason());
      }
    }
    return builder.build();
  }

  /**
   * The pipeline under the field of a stage document: an array of stage documents.
   */
  PipelineStage getPipeline(BsonDocument doc, String field) throws MongoSodaException {
    BsonValue value = doc.get(field);
    if (value == null) {
      return null;
    }
    if (!value.isArray()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, field, value.getBsonType().toString());
    }
    return createPipeline(value.asArray(), hint);
  }
}
