package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * {$external: {location, directory, credential, path}}: the JSON documents of an external file as
 * the pipeline's input. location names the file, in the database directory when one is given;
 * credential names the credential to read it with; path is the JSON path of the documents in it.
 */
public class MongoStageExternal extends PipelineStage {

  private BsonString location;
  private BsonString directory;
  private BsonString credential;
  private BsonString path;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "location", "directory", "credential", "path");
    location = get(doc, "location");
    if (location == null) {
      throw MongoCmd.buildException(MongoMessage.RR_MISSING_ARGUMENT, "location", getStageType().getName());
    }
    directory = get(doc, "directory");
    credential = get(doc, "credential");
    path = get(doc, "path");
  }

  private BsonString get(BsonDocument doc, String field) throws MongoSodaException {
    String value = getString(doc, field, false);
    return value == null ? null : new BsonString(value);
  }

  @Override
  public StageType getStageType() {
    return StageType.EXTERNAL;
  }

  public BsonString getLocation() {
    return location;
  }

  public BsonString getDirectory() {
    return directory;
  }

  public BsonString getCredential() {
    return credential;
  }

  public BsonString getPath() {
    return path;
  }
}
