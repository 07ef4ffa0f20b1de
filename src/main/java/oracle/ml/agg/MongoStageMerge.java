/*
 * Parses $merge into a target database and collection, plus the two modes for results whose _id
 * does or does not match a target document. A bare string names just the collection and keeps the
 * defaults merge and insert. A document must give into, may give on only as _id, and may name each
 * mode by a string that init looks up in the matching enum. getDatabase stays null unless into is
 * a document with db.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * {$merge: "coll"} or {$merge: {into: "coll" | {db, coll}, on: "_id", whenMatched, whenNotMatched}}:
 * the results merged into the collection by _id. on takes _id alone; let and a pipeline for
 * whenMatched are not supported.
 */
public class MongoStageMerge extends PipelineStage {

  /**
   * Each constant carries the string the stage accepts for whenMatched; init matches modes against
   * these strings, not against the constant names.
   */
  public enum WhenMatchType {
    KEEPEXISTING("keepExisting"),
    MERGE("merge"),
    REPLACE("replace"),
    FAIL("fail");

    private final String name;

    WhenMatchType(String name) {
      this.name = name;
    }
  }

  public enum WhenNotMatchType {
    INSERT("insert"),
    DISCARD("discard"),
    FAIL("fail");

    private final String name;

    WhenNotMatchType(String name) {
      this.name = name;
    }
  }

  private String database;
  private String collection;
  /**
   * These defaults hold when the stage omits a mode or is a bare string.
   */
  private WhenMatchType whenMatched = WhenMatchType.MERGE;
  private WhenNotMatchType whenNotMatched = WhenNotMatchType.INSERT;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (stageVal.isString()) {
      collection = stageVal.asString().getValue();
      return;
    }
    BsonDocument doc = assertDocument(stageVal);
    if (doc.containsKey("let")) {
      throw MongoCmd.buildException(MongoMessage.RR_LET_NOT_SUPPORTED);
    }
    checkFields(doc, "into", "on", "whenMatched", "whenNotMatched");
    BsonValue into = doc.get("into");
    if (into == null) {
      throw MongoCmd.buildException(MongoMessage.RR_MISSING_ARGUMENT, "into", getStageType().getName());
    }
    if (into.isString()) {
      collection = into.asString().getValue();
    } else if (into.isDocument()) {
      BsonDocument target = into.asDocument();
      checkFields(target, "db", "coll");
      database = getString(target, "db", false);
      collection = getString(target, "coll", true);
    } else {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_MERGE_INTO);
    }
    BsonValue on = doc.get("on");
    // on passes when it is absent, the string "_id", or an array holding just "_id"; "a" or
    // ["_id", "a"] fails.
    if (on != null && !on.equals(new BsonString("_id"))
        && !(on.isArray() && on.asArray().size() == 1 && on.asArray().get(0).equals(new BsonString("_id")))) {
      throw MongoCmd.buildException(MongoMessage.RR_MERRGE_ON_NOT_SUPP);
    }
    String mode = getMode(doc, "whenMatched");
    if (mode != null) {
      // The mode is cleared first, so a string that matches no constant, such as "Merge" in the
      // wrong case, leaves null and fails the check below.
      whenMatched = null;
      for (WhenMatchType type : WhenMatchType.values()) {
        if (type.name.equals(mode)) {
          whenMatched = type;
        }
      }
    }
    mode = getMode(doc, "whenNotMatched");
    if (mode != null) {
      whenNotMatched = null;
      for (WhenNotMatchType type : WhenNotMatchType.values()) {
        if (type.name.equals(mode)) {
          whenNotMatched = type;
        }
      }
    }
    if (whenMatched == null || whenNotMatched == null) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_MERGE_MODES);
    }
  }

  /**
   * Returns the mode's string, or null when the field is absent; a non-string value fails at once
   * with the same error as an unknown mode.
   */
  private static String getMode(BsonDocument doc, String field) throws MongoSodaException {
    BsonValue value = doc.get(field);
    if (value != null && !value.isString()) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_MERGE_MODES);
    }
    return value == null ? null : value.asString().getValue();
  }

  @Override
  public StageType getStageType() {
    return StageType.MERGE;
  }

  /**
   * The database named by the stage, or null for the current one.
   */
  public String getDatabase() {
    return database;
  }

  public String getCollection() {
    return collection;
  }

  public WhenMatchType getWhenMatched() {
    return whenMatched;
  }

  public WhenNotMatchType getWhenNotMatched() {
    return whenNotMatched;
  }
}
