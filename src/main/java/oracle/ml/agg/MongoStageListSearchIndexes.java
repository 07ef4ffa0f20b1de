/*
 * Parses $listSearchIndexes into an optional index id or index name, which the getters pass on;
 * when both stay null, the stage asks for every search index of the collection.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * {$listSearchIndexes: {}}, {$listSearchIndexes: {id}} or {$listSearchIndexes: {name}}: the
 * collection's search indexes, or the one with that id or name.
 */
public class MongoStageListSearchIndexes extends PipelineStage {

  private String indexId;
  private String indexName;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "id", "name");
    indexId = getString(doc, "id", false);
    indexName = getString(doc, "name", false);
    // id and name exclude each other: {id: "a", name: "b"} fails, while {} keeps both null and
    // {name: "b"} sets only the name.
    if (indexId != null && indexName != null) {
      throw MongoCmd.buildException(MongoMessage.RR_ARG_COMBINATION);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.LIST_SEARCH_INDEXES;
  }

  public String getIndexId() {
    return indexId;
  }

  public String getIndexName() {
    return indexName;
  }
}
