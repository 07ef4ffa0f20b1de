/*
 * Translates a parsed aggregation pipeline into one Oracle SQL statement by appending a chain of
 * numbered query blocks to the shared sql builder. Each stage adds one or more blocks, and each
 * block reads either the block named by its queryRef or the latest one. A source method (starting
 * collection, $documents, $collStats, $indexStats, $external or change stream) opens the chain.
 * addStageInternal, reached through the inherited addStage, then dispatches each stage by type.
 * build appends the final select and wraps the text and collected bind values in a MongoStageSQL.
 * For $out and $merge, setOutputCollection or setMergeCollection first write an insert or merge
 * header, and build attaches hooks that create, swap or drop collections around execution.
 */
package oracle.ml.agg;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.BsonJsonUtils;
import oracle.ml.ChangeStream;
import oracle.ml.FilterRewriteOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdDml;
import oracle.ml.MongoIndex;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.MongoStageGroup.MongoAccumulator;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionStaticType;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoExpression.Quantifier;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * Class to translate a MongoDB aggregation pipeline into a SQL query.
 */
public class SQLStageBuilder extends AbstractSQLStageBuilder {
  /**
   * ThreadLocal gives each thread its own HashFuncs, so concurrent builders never share one. Its
   * getRandom supplies the random bytes in temporary $out collection names.
   */
  private static ThreadLocal<HashFuncs> HASHER = new ThreadLocal<HashFuncs>() {
      @Override public HashFuncs initialValue() {
        return new HashFuncs();
      }
    };

  /**
   * The command being translated. Its hint goes on the source select and the final select, and its
   * context drives the transaction and preview checks.
   */
  private MongoCmd cmd;
  /**
   * Only setOutputCollection and setMergeCollection set this. build treats null as a plain query;
   * otherwise it emits the insert or merge tail and attaches hooks, which read this field when
   * they run.
   */
  OutputOptions outOptions = null;
  /**
   * Set by the $collStats and $indexStats builders. build then closes the parenthesis they opened
   * after 'select DATA from ('.
   */
  private boolean isStatsPipeline = false;
  /**
   * When true, build registers a prepare hook that gathers optimizer statistics on the collection
   * table before the $collStats query runs.
   */
  private boolean analyzeTable = false;
  /**
   * Estimate percent passed to dbms_stats in that hook. It stays 100 unless a $collStats stage
   * supplies its sample value.
   */
  private int sampleSize = 100;
  /**
   * Hint of the $out or $merge stage. It is applied to the identifier-adding block that build
   * inserts on major version 23 with minor version 3 or lower.
   */
  private BsonValue outHint = null;
  /**
   * Text of the index statistics resource, read once at class load and prepended to $indexStats
   * queries. A read failure surfaces as a RuntimeException during class initialization.
   */
  private static String INDEX_STATS_SQL;

  static {
    try (InputStream in = MongoIndex.class.getClassLoader().
         getResourceAsStream("oracle/ml/index_stats.sql")) {
      INDEX_STATS_SQL = new String(
        in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses bind placeholders for string values; see the three-argument form.
   */
  public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd) {
    this(handler, cmd, true);
  }
  
  /**
   * With allowBinds false, appendStringBindVariable inlines each string as an OSON hex literal
   * instead of adding a placeholder and a binder.
   */
  public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd, boolean allowBinds) {
    super(handler, allowBinds);
    this.cmd = cmd;
  }

  /**
   * Completes the statement built by the source and stage methods and returns it with its bind
   * values. A queryCount of zero means no source block was added, which is an illegal state.
   * Without output options, the text ends in a select of the JSON column from the latest block.
   * With them, it ends in a select that feeds the insert or merge header written earlier, followed
   * for $merge by the on and when clauses, and the matching collection hooks are attached.
   */
  @Override
  public MongoStageSQL build() throws MongoSodaException {
    if (queryCount == 0) {
      throw new IllegalStateException();
    }
    if (outOptions == null) {
      sql.append("\nselect ");
      appendHint(cmd.getHint());
      appendId(JSON_COLUMN_NAME);
      sql.append(" from ");
      appendQueryNameAsId();
      MongoStageSQL stage = new MongoStageSQL();
      // The select just appended sits inside the 'select DATA from (' opened by the stats
      // builders, so this parenthesis closes that subquery.
      if (isStatsPipeline) {
        sql.append("\n)");
        if (analyzeTable) {
          addCollStatsHandlers(stage);
        }
      }
      stage.setSQL(sql.toString());
      stage.setBindValues(bindValues);
      return stage;
    }
    // Adds one more block that assigns a generated _id to documents lacking one, so rows written
    // to the target carry an identifier on these versions.
    if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3) {
      // Hack: add generated identifiers to table
      addIdentifiers();
    }
    // Need base table to insert into target collection
    sql.append("\nselect ");
    appendHint(cmd.getHint());
    appendNewline(1);
    // When the key column is not materialized, the insert column list written by
    // setOutputCollection names the key column first. The _id is extracted here to fill it, and
    // the order must match that list.
    if (isNotMaterializedColumn(handler)) {
      sql.append("json_value(");
      appendId(JSON_COLUMN_NAME);
      sql.append(", '$._id'),");
      appendNewline(1);
    }
    appendId(JSON_COLUMN_NAME);
    String mergeCollection = outOptions.getMergeCollection();
    // These three values fill the created, modified and version columns that setOutputCollection
    // lists for $out on the same versions. $merge inserts only the content column, so it skips
    // them.
    if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3 && mergeCollection == null) {
      sql.append(",");
      appendNewline(1);
      sql.append("sys_extract_utc(SYSTIMESTAMP),");
      appendNewline(1);
      sql.append("sys_extract_utc(SYSTIMESTAMP),");
      appendNewline(1);
      sql.append("sys_guid()");
    }
    appendNewline(0);
    sql.append("from ");
    appendQueryNameAsId();
    // For $merge, the select just appended is the last text inside the 'using (' opened by
    // setMergeCollection. setMergeOperations closes it and adds the join and when clauses.
    if(mergeCollection != null) {
      setMergeOperations();
    }
    MongoStageSQL stage = new MongoStageSQL();
    stage.setSQL(sql.toString());
    stage.setBindValues(bindValues);
    // The hooks read outOptions when they run, not when they are registered, so they see the
    // options this builder set.
    if (mergeCollection == null) {
      addOutputCollectionHandlers(stage);
    } else {
      addMergeCollectionHandlers(stage);
    }
    return stage;
  }

  /**
   * Makes the named collection the source block of the pipeline. It must be the first block, so
   * any earlier block is an illegal state.
   */
  public void setStartingCollection(String collection)
    throws MongoSodaException {
    if (queryCount != 0) {
      throw new IllegalStateException();
    }
    selectFromCollection(collection, cmd.getHint());
  }

  /**
   * Appends a block with ID and JSON columns that selects the key and content columns of the
   * collection's table, qualified by schema. If setCollection reports the collection missing, the
   * block is a query over dual that yields no rows but keeps the two-column shape, so later stages
   * still compile. Returns whether the collection exists and leaves the handler pointed at it.
   */
  private boolean selectFromCollection(String collection, BsonValue hint)
    throws MongoSodaException {
    appendBeginQuery(ID_COLUMN_NAME, JSON_COLUMN_NAME);
    boolean result = handler.setCollection(collection, null);
    if (result) {
      String table = handler.getDbObjectName();
      String schema = handler.getDBObjectSchemaName();
      String column = handler.getContentColumnName();
      String idColumn = handler.getKeyColumnName();
      sql.append("select ");
      appendHint(hint);
      appendId(idColumn);
      sql.append(", ");
      appendId(column);
      sql.append(" from ");
      appendId(schema);
      sql.append(".");
      appendId(table);
    } else {
      sql.append("select 1, json{} from dual where 1=2");
    }
    appendEndQuery(false, true);
    return result;
  }

  /**
   * Starts the statement with the index statistics resource text, then opens 'select DATA from ('.
   * A block follows that calls getIndexStats with the bound collection name and expands the
   * returned JSON array into one row per element. build closes the parenthesis because
   * isStatsPipeline is set here.
   */
  public void setIndexStatsWithClause(MongoStageIndexStats stage, String collName) throws MongoSodaException {
      isStatsPipeline=true;
      sql.append(INDEX_STATS_SQL);
      appendNewline(-1);
      sql.append("select DATA from (\n");
      appendBeginQuery();
      appendNewline(1);
      sql.append("select DATA from json_table(json(getIndexStats(");
      appendStringBindVariable(collName);
      appendNewline(1);
      sql.append(")), '$[*]' columns(data json path '$'))");
      appendEndQuery(true);
  }

  /**
   * Adds the 'with' clause to collect the collStats 
   * 
   * @param stage dictates the component of the collStats 
   * @param collName the name of the collection to gather the stats from
   * @throws MongoSodaException
   */
  public void setCollStatsWithClause(MongoStageCollStats stage, String collName)
    throws MongoSodaException {
    // The text begins with 'with' and PL/SQL function declarations, which Oracle requires ahead of
    // any query block, so no block may precede this one.
    if (queryCount != 0) {
      throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, PipelineStage.StageType.COLLSTATS.getName());
    }
    // A missing collection raises collection-not-found here, unlike selectFromCollection, which
    // yields an empty block.
    boolean result = handler.setCollection(collName, null);
    if(!result) {
      throw new MongoSodaException(MongoMessage.RR_COLL_NOT_FOUND, collName);
    }
    // dbName is the schema name. It serves as the prefix of the 'ns' value and as the owner bound
    // into the ALL_INDEXES query. objectName is the collection's table.
    String dbName   = handler.getSchemaName();
    String objectName = handler.getDbObjectName();
    isStatsPipeline = true;
    analyzeTable = stage.getAnalyzeTable();
    sampleSize = stage.getSample();
    
    //start building the with clause of stats
    sql.append("with"); appendNewline(1);
    // applyScale divides and rounds down. For example, 5000 bytes at scale 1024 gives floor(4.88)
    // = 4.
    sql.append("function applyScale(value number, scale number) return number"); appendNewline(1);
    sql.append("is"); appendNewline(1);
    sql.append("begin"); appendNewline(2);
    sql.append("return floor(value/scale);"); appendNewline(1);
    sql.append("end;"); appendNewline(1);

    // getNumber and getObject turn a missing key into 0 or an empty object, so the size arithmetic
    // below never works on null when a statistic is absent.
    sql.append("function getNumber(obj json_object_t, key_name varchar2) return number"); appendNewline(1);
    sql.append("is"); appendNewline(1);
    sql.append("begin"); appendNewline(2);
    sql.append("if (obj.get_number(key_name) is null) then"); appendNewline(3);
    sql.append("return 0;"); appendNewline(2);
    sql.append("end if;"); appendNewline(2);
    sql.append("return obj.get_number(key_name);"); appendNewline(1);
    sql.append("end;"); appendNewline(1);
    
    sql.append("function getObject(obj json_object_t, key_name varchar2) return json_object_t"); appendNewline(1);
    sql.append("is"); appendNewline(1);
    sql.append("begin"); appendNewline(2);
    sql.append("if (obj.get_object(key_name) is null) then"); appendNewline(3);
    sql.append("return new json_object_t;"); appendNewline(2);
    sql.append("end if;"); appendNewline(2);
    sql.append("return obj.get_object(key_name);"); appendNewline(1);
    sql.append("end;"); appendNewline(1);
    
    // getStorageStatistics builds the storageStats document. It reads sizes from the table and LOB
    // block statistics, plus row count and average row length. It then makes one pass over the
    // table's indexes in ALL_INDEXES, counting them, summing their used sizes and recording each
    // scaled size under its name.
    sql.append("function getStorageStatistics(coll_name varchar2, schema_name varchar2, object_name varchar2, scale number) return varchar2"); appendNewline(1);
    sql.append("is"); appendNewline(2);
    sql.append("stmt             varchar2(4000);"); appendNewline(2);
    sql.append("idx_name         varchar2(4000);"); appendNewline(2);
    sql.append("statistics       varchar2(4000);"); appendNewline(2);
    sql.append("prefix           varchar2(4000);"); appendNewline(2);
    sql.append("idx_ml_name      varchar2(4000);"); appendNewline(2);
    sql.append("coll_stats       json_object_t;"); appendNewline(2);
    sql.append("idx_stats        json_object_t;"); appendNewline(2);
    sql.append("idx_sizes        json_object_t := new json_object_t;"); appendNewline(2);
    sql.append("stats            json_object_t := new json_object_t;"); appendNewline(2);
    sql.append("table_used_size  number;"); appendNewline(2);
    sql.append("lob_used_size    number;"); appendNewline(2);
    sql.append("table_empty      number;"); appendNewline(2);
    sql.append("lob_empty        number;"); appendNewline(2);
    sql.append("block_size       number;"); appendNewline(2);
    sql.append("idx_size         number;"); appendNewline(2);
    sql.append("idx_count        number := 0;"); appendNewline(2);
    sql.append("idx_tot_size     number := 0;"); appendNewline(2);
    sql.append("idx_cur          sys_refcursor;"); appendNewline(1);
    sql.append("begin"); appendNewline(2);
    sql.append("dbms_soda_admin.get_collection_statistics(coll_name, false, statistics);"); appendNewline(2);
    sql.append("coll_stats := json_object_t.parse(statistics);"); appendNewline(2);
    sql.append("table_used_size := getNumber(getObject(coll_stats,'tableBlocks'), 'usedSize');"); appendNewline(2);
    sql.append("lob_used_size := getNumber(getObject(coll_stats,'lobBlocks'), 'usedSize');"); appendNewline(2);
    sql.append("table_empty := getNumber(getObject(coll_stats,'tableBlocks'), 'empty');"); appendNewline(2);
    sql.append("lob_empty := getNumber(getObject(coll_stats,'lobBlocks'), 'empty');"); appendNewline(2);
    sql.append("block_size := getNumber(coll_stats, 'blockSize');"); appendNewline(2);
    sql.append("stats.put('size',  applyScale(table_used_size + lob_used_size, scale));"); appendNewline(2);
    sql.append("stats.put('count', getNumber(coll_stats, 'numRows'));"); appendNewline(2);
    sql.append("stats.put('avgObjSize', getNumber(coll_stats, 'avgRowLen'));"); appendNewline(2);
    sql.append("stats.put('storageSize',  applyScale(table_used_size + lob_used_size, scale));"); appendNewline(2);
    sql.append("stats.put('freeStorageSize',  applyScale((table_empty + lob_empty)*block_size,scale));"); appendNewline(2);
    sql.append("stats.put('capped', false);"); appendNewline(2);
    // The index query is dynamic SQL with bind positions, so owner and table name are bound rather
    // than spliced into the text.
    sql.append("stmt := 'select \"INDEX_NAME\" from \"ALL_INDEXES\" where \"TABLE_OWNER\" = :1 and \"TABLE_NAME\" = :2';");appendNewline(2);
    sql.append("open idx_cur for stmt using schema_name, object_name;"); appendNewline(2);
    sql.append("loop"); appendNewline(3);
    sql.append("fetch idx_cur into idx_name;"); appendNewline(3);
    sql.append("exit when idx_cur%NOTFOUND;"); appendNewline(3);
    sql.append("idx_count := idx_count + 1;"); appendNewline(3);
    sql.append("dbms_soda_admin.get_index_statistics(coll_name, idx_name ,false, statistics);");appendNewline(3);
    sql.append("idx_stats := json_object_t.parse(statistics);");appendNewline(3);
    sql.append("idx_size := getNumber(idx_stats.get_object('indexBlocks'), 'usedSize');"); appendNewline(3);
    // Index names carrying the '$ora:<collection>.' prefix are reported without it. For collection
    // orders, '$ora:orders.byDate' becomes 'byDate'; other names are kept as they are.
    sql.append("prefix := '$ora:' || coll_name || '.';"); appendNewline(3);
    sql.append("idx_ml_name := idx_stats.get_string('name');"); appendNewline(3);
    sql.append("if idx_ml_name like prefix || '%' then"); appendNewline(4);
    sql.append("idx_ml_name := substr(idx_ml_name, length(prefix) + 1);"); appendNewline(3);
    sql.append("end if;"); appendNewline(3);
    sql.append("idx_sizes.put(idx_ml_name, applyScale(idx_size, scale));"); appendNewline(3);
    sql.append("idx_tot_size := idx_tot_size + idx_size;"); appendNewline(2);
    sql.append("end loop;"); appendNewline(2);
    // The fetch loop ends on %NOTFOUND, after which the cursor is closed if still open.
    sql.append("if (idx_cur%isopen) then"); appendNewline(3);
    sql.append("close idx_cur;"); appendNewline(2);
    sql.append("end if;"); appendNewline(2);
    sql.append("stats.put('nindexes',  idx_count);"); appendNewline(2);
    sql.append("stats.put('indexBuilds',  new json_array_t);"); appendNewline(2);
    sql.append("stats.put('totalIndexSize',  applyScale(idx_tot_size, scale));"); appendNewline(2);
    sql.append("stats.put('indexSizes',  idx_sizes);"); appendNewline(2);
    // totalSize adds unscaled index bytes to table and LOB bytes and scales once. For example, 700
    // table bytes and 700 index bytes at scale 1024 give floor(1400/1024) = 1 here, while each
    // part scaled alone gives 0.
    sql.append("stats.put('totalSize',  applyScale(table_used_size + lob_used_size + idx_tot_size,scale));"); appendNewline(2);
    sql.append("stats.put('scaleFactor', scale);"); appendNewline(2);
    sql.append("return stats.to_string;"); appendNewline(1);
    sql.append("end;");

    //add the data
    appendNewline(-1);
    // The outer select wraps this block; build later appends the final select and the closing
    // parenthesis.
    sql.append("select DATA from (\n");
    appendBeginQuery();
    appendNewline(1);
    // Produces one document: the namespace as '<schema>.<collection>', the current timestamp and,
    // when requested, storageStats parsed from the function's string result.
    sql.append("select json{");
    appendNewline(2);
    sql.append("'ns' value ");
    appendStringBindVariable(dbName + "." + collName);
    sql.append(",");
    appendNewline(2);
    sql.append("'localTime' value SYSTIMESTAMP");
    if (stage.isStorageStatsRequired()) {
      sql.append(",");
      appendNewline(2);
      sql.append("'storageStats' value json(getStorageStatistics(");
      appendStringBindVariable(collName);
      sql.append(",");
      appendStringBindVariable(dbName);
      sql.append(",");
      appendStringBindVariable(objectName);
      // The scale comes from the stage and is written into the text as a number, not bound.
      sql.append(",").append(stage.getScale()).append("))");
    }
    appendNewline(1);
    sql.append("} from dual"); // json{} needs from
    appendEndQuery(true);
  }

  /**
   * Makes an inline external table the source block. It reads JSON documents through the
   * ORACLE_BIGDATA driver as one DATA column per document, and it must be the first block.
   * Credential and JSON path go into the access parameters only when given. With a directory, the
   * location is written as "directory":'location' text; without one, the location string is bound.
   */
  public void setExternalCollection(MongoStageExternal stage)
    throws MongoSodaException {
    if (queryCount != 0) {
      throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, PipelineStage.StageType.EXTERNAL.getName());
    }
    BsonString directory = stage.getDirectory();
    BsonString cred = stage.getCredential();
    BsonString path = stage.getPath();
    BsonString location = stage.getLocation();
    appendBeginQuery();
    appendNewline(1);
    sql.append("select DATA from external(");
    appendNewline(2);
    sql.append("(data json)");
    appendNewline(2);
    sql.append("type ORACLE_BIGDATA");
    appendNewline(2);
    sql.append("access parameters (");
    appendNewline(3);
    sql.append("com.oracle.bigdata.fileformat = jsondoc");
    if (cred != null) {
      appendNewline(3);
      sql.append("com.oracle.bigdata.credential.name = ");
      // appendDoubleQuotedIdentifier rejects names with a double quote or code points outside its
      // allowed range, raising an invalid identifier error.
      appendDoubleQuotedIdentifier(cred.getValue());
    }
    if (path != null) {
      appendNewline(3);
      sql.append("com.oracle.bigdata.json.path = ");
      appendSingleQuotedString(path.getValue());
    }
    appendNewline(2);
    sql.append(")");
    appendNewline(3);
    sql.append("location(");
    if (directory != null) {
      appendDoubleQuotedIdentifier(directory.getValue());
      sql.append(":");
      appendSingleQuotedString(location.getValue());
    } else {
      appendStringBindVariable(location.getValue());
    }
    sql.append(")");
    appendNewline(2);
    sql.append(")");
    appendNewline(1);
    sql.append(")");
  }

  /**
   * The first block: the changes of the collection's change log after the position that the
   * cursor's LogIdBinder binds, in the order of their commit SCN and XCN. A collection that does
   * not exist has no change log.
   */
  public void setChangeStreamCollection(MongoStageChangeStream stage, String collName)
    throws MongoSodaException {
    // A collection unknown to the handler has no change log, so this reports change streams as not
    // enabled.
    if (!handler.setCollection(collName, null)) {
      throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_NOT_ENABLED);
    }
    // The stage keeps this change stream descriptor, whose directive view supplies the rows read
    // here.
    stage.collection = ChangeStream.of(handler);
    appendBeginQuery();
    appendNewline(1);
    sql.append("select v.");
    appendId(JSON_COLUMN_NAME);
    sql.append(" from ");
    appendId(handler.getDBObjectSchemaName());
    sql.append(".");
    appendId(stage.collection.directiveViewName());
    // The inline row p turns the two placeholders into the last-seen commit SCN and XCN. A change
    // is newer when its SCN is greater, or equal with a greater XCN. With last seen (100, 5), the
    // rows (100, 6) and (101, 1) pass, but (100, 5) does not.
    sql.append(" v, (select cast(? as number) SCN, cast(? as number) XCN from dual) p");
    appendNewline(1);
    sql.append("where v.COMMIT_SCN > p.SCN or (v.COMMIT_SCN = p.SCN and v.XCN > p.XCN)");
    appendNewline(1);
    sql.append("order by v.COMMIT_SCN, v.XCN");
    appendEndQuery(true);
    // This is the only binder added for the two placeholders in p, and it is appended after the
    // block text.
    bindValues.add(new MongoCursorChangeStream.LogIdBinder());
  }

  /**
   * Form used when $documents opens the pipeline.
   */
  public void setDocumentsCollection(MongoStageDocuments docsStage)
    throws MongoSodaException {
    setDocumentsCollection(docsStage, false);
  }

  /**
   * Appends a block that evaluates the stage expression, treats the result as a JSON array and
   * expands it into one DATA row per element; [{a:1},{a:2}] yields two rows. It must be the first
   * block unless it starts a $unionWith sub-pipeline, where earlier blocks already exist. An
   * expression that cannot be translated raises its failure reason.
   */
  public void setDocumentsCollection(MongoStageDocuments docsStage, boolean isUnionWithPipeline)
    throws MongoSodaException {
    if (queryCount != 0 && !isUnionWithPipeline) {
      throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, PipelineStage.StageType.DOCUMENTS.getName());
    }
    appendBeginQuery();
    appendNewline(1);
    sql.append("select DATA");
    appendNewline(1);
    sql.append("from json_table(");
    appendNewline(2);
    sql.append("treat(");
    MongoExpression expression = docsStage.expression;
    AddStageResult result = appendExpression(expression, 3, true);
    if (!result.success()) {
      throw new MongoSodaException(result.getFailureReason());
    }
    appendNewline(2);
    sql.append(" as json(array)),");
    appendNewline(2);
    sql.append("'$[*]' columns(data json path '$'))");
    appendNewline(1);
    sql.append(")");
  }

  /**
   * Writes the 'insert into' header for $out, targeting a temporary collection named TMP_ plus
   * random hex, and records both names in outOptions. A different database, an open transaction or
   * a missing collection name is rejected first. Newer versions write no column list. Older ones
   * list the key column when it is not materialized, then the content column and, on 23.0 to 23.3,
   * the created, modified and version columns that build fills.
   */
  public void setOutputCollection(MongoStageOut stage)
    throws MongoSodaException {
    String db = stage.getDatabase();
    String outputCollection = stage.getCollection();
    if (db != null && !db.equals(handler.getAccountName())) {
      // cannot $out to a different database
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(new Object[] {PipelineStage.StageType.OUT.getName(),
          handler.getAccountName()}));
    }
    if (cmd.getMongoContext().isInTransaction()) {
      // TODO: When is this disallowed?
      throw new MongoSodaException(
          MongoMessage.PSH_BAD_OUT3.get(new Object[] {PipelineStage.StageType.OUT.getName()}));
    }
    if (outputCollection == null) {
      // TODO: Is this check necessary?
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get(new Object[] {}));
    }
    outHint = stage.getHint();
    // The random suffix gives each $out its own temporary name. The hooks create that collection
    // before execution and rename or drop it afterwards.
    String temporaryOutputCollection = "TMP_" + ByteArray.rawToHex(HASHER.get().getRandom());
    sql.append("insert into ");
    appendId(temporaryOutputCollection);
    outOptions = new OutputOptions(stage, temporaryOutputCollection);
    // insert into the temporary collection; on older versions the
    // identifier and metadata columns are listed explicitly
    if (!isDefaultNativeCollection()) {
      sql.append(" (");
      if(isNotMaterializedColumn(handler)) {
        appendId(MongoSodaHandler.DEFAULT_KEY_COLUMN);
        sql.append(", ");
      }
      appendId(MongoSodaHandler.DEFAULT_CONTENT_COLUMN);
      if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3) {
        sql.append(", ");
        appendId(MongoSodaHandler.DEFAULT_CREATED_COLUMN);
        sql.append(", ");
        appendId(MongoSodaHandler.DEFAULT_MODIFIED_COLUMN);
        sql.append(", ");
        appendId(MongoSodaHandler.DEFAULT_VERSION_COLUMN);
      }
      sql.append(")");
    }
    sql.append("\n");
  }

  /**
   * True when the major version is above 23, or is 23 with a minor version above 3. The insert
   * column list and the $out swap in the success hook both branch on it.
   */
  private boolean isDefaultNativeCollection() {
    return handler.getDbMajorVersion() > 23
        || (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() > 3);
  }

  /**
   * Registers a prepare hook that runs dbms_stats.gather_table_stats on the handler's current
   * collection table before the statement executes, with sampleSize as the estimate percent.
   */
  private void addCollStatsHandlers(MongoStageSQL stage) {
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
        @Override public void execute(MongoStageSQL stage)
          throws MongoSodaException {
          MongoSodaHandler handler = stage.getHandler();
          String collName = handler.getCollection();
          String schemaName = handler.getSchemaName();
          String tableName = handler.getDbObjectName();
          Connection con = handler.getConnection();
          analyzeTable(collName, schemaName, tableName, con);
        }
        private void analyzeTable(String collName, String schema, String tableName, Connection con)
          throws MongoSodaException {
          // The table name is wrapped in double quotes inside the PL/SQL, so dbms_stats receives a
          // quoted, case-preserving identifier. Schema, table and sample size are bound.
          String gatherStats = "declare\n" +
            "  stats         clob;\n" +
            "  db_name       clob;\n" +
            "  table_name    clob;\n" +
            "  samp_num      number;\n" +
            "begin\n" +
            "  db_name := ?;\n" +
            "  table_name := ?;\n" +
            "  samp_num := ?;\n" +
            "  dbms_stats.gather_table_stats(ownname => db_name, tabname => '\"' || table_name || '\"', estimate_percent => samp_num );\n" +
            "end;";
          try (CallableStatement stmt = con.prepareCall(gatherStats)) {
            stmt.setNString(1, schema);
            stmt.setNString(2, tableName);
            stmt.setInt(3, sampleSize);
            stmt.execute();
          } catch (SQLException e) {
            // SQL errors are converted to MongoSodaException, the error type the hook's caller
            // handles.
            throw MongoSodaException.fromSqlException(e);
          }
        }
      });
  }

  /**
   * Writes 'merge into <target> target using (' for $merge; the pipeline's blocks and build's
   * final select then fall inside the parentheses. A different database, an open transaction or a
   * missing collection name is rejected. The target is the existing collection's table, or the
   * collection name itself when it does not exist yet; an existing non-native target is rejected.
   * Finally the handler is pointed back at the source collection, so later stages resolve against
   * it.
   */
  public void setMergeCollection(MongoStageMerge stage, String collName)
    throws MongoSodaException {
    String db = stage.getDatabase();
    String mergeCollection = stage.getCollection();

    if (db != null && !db.equals(handler.getAccountName())) {
      // cannot $merge to a different database
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(new Object[] {"$merge",
          handler.getAccountName()}));
    }
    if (cmd.getMongoContext().isInTransaction()) {
      // TODO: When is this disallowed?
      throw new MongoSodaException(
          MongoMessage.PSH_BAD_OUT3.get(new Object[] {"$merge"}));
    }

    if (mergeCollection == null) {
      // TODO: Is this check necessary?
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get(new Object[] {}));
    }
    // When the source collection does not exist, nothing is written and outOptions stays as it
    // was, so build treats the statement as an ordinary query if no output was set before.
    boolean result = handler.setCollection(collName, null);
    // MERGE INTO cannot operate on a nonexistent collection
    if (!result && collName != null) {
      return;
    }
    outOptions = new OutputOptions(stage);

    // if target does not exist... $merge will write to the specified collection.
    // if the target exists it will merge.
    // if the target is not a native collection we throw an error.
    result = handler.setCollection(mergeCollection, null);
    String table;
    // For a target that does not exist yet, its collection name is used as the table. The prepare
    // hook registered by build creates the collection before the merge runs.
    if (!result) {
      table = mergeCollection;
    } else {
      if (!handler.isCollectionNative()) {
        // Cannot operate on a nonwriteable target
        throw new MongoSodaException(MongoMessage.RR_INVALID_MERGE_COLL, mergeCollection);
      }
      table = handler.getDbObjectName();
    }
    outHint = stage.getHint();

    sql.append("merge into ");
    appendId(table);
    sql.append(" target using (");
    appendNewline(-1);
    handler.setCollection(collName, null);
  }

  /**
   * Closes the using subquery as 'source' and adds the on and when clauses chosen by the $merge
   * options. A target row matches when its key column equals the raw comparable form of the source
   * document's _id. KEEPEXISTING omits the matched clause and DISCARD omits the insert clause.
   * Leaves the handler pointed at the merge collection.
   */
  public void setMergeOperations()
    throws MongoSodaException {
    String mergeCollection = outOptions.getMergeCollection();
    MongoStageMerge.WhenMatchType whenMatchedMergeOption = outOptions.getWhenMatchedMergeOption();
    MongoStageMerge.WhenNotMatchType whenNotMatchedMergeOption = outOptions.getWhenNotMatchedMergeOption();
    handler.setCollection(mergeCollection, null);

    String column = JSON_COLUMN_NAME;
    String idColumn = RESID_COLUMN_NAME;

    sql.append(") source");
    appendNewline(-1);

    sql.append("on (target.");
    appendId(idColumn);
    sql.append(" = HEXTORAW((json_value(source.");
    appendId(JSON_COLUMN_NAME);
    sql.append(", '$._id' returning any ora_rawcompare))))");
    appendNewline(-1);
    // if the documents in source match documents in target
    if (whenMatchedMergeOption != MongoStageMerge.WhenMatchType.KEEPEXISTING) {
      sql.append("when matched then");
      appendNewline(1);
      sql.append("update");
      appendNewline(2);
      sql.append("set ");
      appendNewline(2);
      sql.append("target.");
      appendId(column);
      sql.append(" = ");
      if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.MERGE) {
        sql.append("json_transform(");
        sql.append("target.");
        appendId(column);
        sql.append(", merge '$' = path '$b0' passing ");
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
        sql.append(" as \"b0\")");
      } else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.REPLACE) {
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
      } else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.FAIL) {
        // a failing sql/json check raises an error and aborts $merge
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Found an existing document')");
      }
      appendNewline(-1);
    }
    // not matched, just insert document
    if (whenNotMatchedMergeOption != MongoStageMerge.WhenNotMatchType.DISCARD) {
      // INSERT writes the source document as the new row's content. FAIL uses the same
      // never-passing check, raising an error for any source document without a match.
      sql.append("when not matched then");
      appendNewline(1);
      sql.append("insert (");
      appendNewline(2);
      sql.append("target.");
      appendId(column);
      appendNewline(1);
      sql.append(")");
      appendNewline(1);
      sql.append("values (");
      appendNewline(2);
      if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.INSERT) {
        sql.append("source.");
        appendId(JSON_COLUMN_NAME);
      }  else if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.FAIL) {
        // cannot find document and whenNotMatchedMergeOption is fail
        // raise error and abort $merge
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Could not find a document in target collection')");
      }
      appendNewline(1);
      sql.append(")");
    } 
  }
  /**
   * Before execution, the prepare hook creates the merge target when setCollection cannot find it,
   * so the merge has a table to write into. On error, the hook only points the handler at the
   * target collection and removes nothing.
   */
  private void addMergeCollectionHandlers(MongoStageSQL stage) {
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
        @Override public void execute(MongoStageSQL stage)
          throws MongoSodaException {
          String mergeCollection = outOptions.getMergeCollection();
          MongoSodaHandler handler = stage.getHandler();
          boolean result = handler.setCollection(mergeCollection, "$sql");
          if (!result) {
            handler.createCollection(mergeCollection, null);
          }
        }
      });

    stage.setOnError(new MongoStageSQL.ExecutionHook() {
        @Override public void execute(MongoStageSQL stage)
          throws MongoSodaException {
          String mergeCollection = outOptions.getMergeCollection();
          MongoSodaHandler handler = stage.getHandler();
          handler.setCollection(mergeCollection, "$sql");
        }
      });
  }

  /**
   * Manages the temporary $out collection. The prepare hook creates it so the insert has a target,
   * the success hook replaces the output collection with it, and the error hook drops it.
   */
  private void addOutputCollectionHandlers(MongoStageSQL stage) {
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
        @Override public void execute(MongoStageSQL stage)
          throws MongoSodaException {
          MongoSodaHandler handler = stage.getHandler();
          String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
          handler.setCollection(temporaryOutputCollection, "$sql");
          handler.createCollection(temporaryOutputCollection, null);
        }
      });

    stage.setOnSuccess(new MongoStageSQL.ExecutionHook() {
        @Override public void execute(MongoStageSQL stage)
          throws MongoSodaException {
          MongoSodaHandler handler = stage.getHandler();
          String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
          String outputCollection = outOptions.getOutputCollection();
          // need to rename temp collection to outputCollection
          if (handler.setCollection(outputCollection, "$sql")) {
            handler.dropCollection(outputCollection);
          }
          Connection con = handler.getConnection();
          // Newer versions create the output collection only to learn the table name it gets, drop
          // it at once, then rename the temporary table to that name.
          if (isDefaultNativeCollection()) {
            // get table name of output collection as it might change
            handler.createCollection(outputCollection, null);
            String targetTableName = handler.getDbObjectName();
            // drop immediately since it was just created
            handler.dropCollection(outputCollection);
            renameTable(temporaryOutputCollection, targetTableName, con);
          } else {
            // genuine swap case
            // rename target collection as new table name
              handler.createCollection(outputCollection, null);
              // Older versions swap tables with three renames. With temporary table T and fresh
              // output table O, O becomes T_, T becomes O, and T_ becomes T. The temporary
              // collection is then dropped, which removes the empty table now named T and leaves
              // the inserted rows under O.
              String targetTableName = handler.getDbObjectName();
            renameTable(targetTableName, temporaryOutputCollection + "_", con);
            // rename temp collection as target collection
            renameTable(temporaryOutputCollection, targetTableName, con);
            // rename old target table to temp
            renameTable(temporaryOutputCollection + "_", temporaryOutputCollection, con);
            // drop temp collection
            handler.setCollection(temporaryOutputCollection, "$sql");
            handler.dropCollection(temporaryOutputCollection);
          }
        }
        // Builds 'rename <from> to <to>' in a separate builder, so the statement text is
        // untouched, with both names quoted by appendId. A name appendId rejects raises its
        // failure reason before anything runs.
        private void renameTable(String fromName, String toName, Connection con)
          throws MongoSodaException {
          StringBuilder builder = new StringBuilder();
          builder.append("rename ");
          AddStageResult result = appendId(fromName, builder);
          if (!result.success()) {
            throw new MongoSodaException(result.getFailureReason());
          }
          builder.append(" to ");
          result = appendId(toName, builder);
          if (!result.success()) {
            throw new MongoSodaException(result.getFailureReason());
          }
          try (Statement stmt = con.createStatement()) {
            stmt.execute(builder.toString());
          } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
          }
        }
      });

    // On failure only the temporary collection is dropped; the output collection is untouched
    // because the swap runs only in the success hook.
    stage.setOnError(new MongoStageSQL.ExecutionHook() {
        @Override public void execute(MongoStageSQL stage)
          throws MongoSodaException {
          MongoSodaHandler handler = stage.getHandler();
          String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
          handler.setCollection(temporaryOutputCollection, "$sql");
          handler.dropCollection(temporaryOutputCollection);
        }
      });
  }

  /**
   * Adds a generated _id to documents that do not have one
   *
   * @throws MongoSodaException
   */
  protected void addIdentifiers() throws MongoSodaException {
    // The generated _id is a 24-hex-digit string: 8 digits for the UTC seconds since 1970-01-01
    // taken modulo 2^32, then 16 digits cut from sys_guid values.
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(outHint);
    sql.append("json_transform(");
    appendId(JSON_COLUMN_NAME);
    // For idempotence of oson encoding, maybe _id should be of type binary object id
    // but then would require for prewriting to look for _id presence
    // and insert if there isn't one, can materialize the _id column which we can
    // build the write by building on top of this.
    sql.append(", set '$._id' = ");
    appendNewline(2);
    sql.append("json_scalar(");
    appendNewline(3);
    sql.append("ltrim(");
    appendNewline(4);
    // to_char with the 'xxxxxxxx' mask renders the seconds count in lowercase hexadecimal, and the
    // surrounding ltrim strips leading blanks from that rendering.
    sql.append("to_char(");
    appendNewline(5);
    sql.append("mod(");
    appendNewline(6);
    sql.append("floor(");
    appendNewline(7);
    sql.append("(");
    // Subtracting dates gives days, and multiplying by 86400 gives seconds, which are floored and
    // reduced modulo 2^32 so they fit 8 hex digits. A difference of 1.5 days gives 129600 seconds,
    // hex 1fa40.
    sql.append("to_date(to_char(sys_extract_utc(systimestamp), 'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY-MM-DD\"T\"HH24:MI:SS') - to_date('1970-01-01','YYYY-MM-DD')");
    sql.append(")");
    sql.append("*24*60*60");
    appendNewline(6);
    sql.append(")");
    sql.append(",power(2,32)");
    appendNewline(5);
    sql.append(")");
    sql.append(",'xxxxxxxx'");
    appendNewline(4);
    sql.append(")");
    sql.append(",' '");
    appendNewline(3);
    sql.append(") || ");
    appendNewline(3);
    sql.append("lower(");
    appendNewline(4);
    // Slices of a 32-character hex sys_guid: position 27 to the end (6 digits), positions 13 to 16
    // (4) and 7 to 12 (6), lowercased. Each slice calls sys_guid separately.
    sql.append("substr(rawtohex(sys_guid()),32-5) ||");
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),13,4) ||");
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),7,6)");
    appendNewline(3);
    sql.append(")");
    appendNewline(2);
    // Keep an existing _id in the source document
    sql.append(" as id) ignore on existing");
    appendNewline(1);
    sql.append("type(strict))");
    appendFromClause(1);
    appendEndQuery(true);
  }

  /**
   * Translates one stage into blocks by its type and returns success or a failure for the caller
   * to report. queryRef names the block the stage reads. isView is passed to group and bucket,
   * which then wrap key columns in any_value, and to facet sub-pipelines. $project, $addFields,
   * $set and $unset share one projection translator. $vectorSearch and $listSearchIndexes run only
   * when the configuration allows preview or the stage hint has a numeric $preview; otherwise
   * control falls through to the default failure.
   */
  @Override
  protected AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView)
    throws MongoSodaException {
    PipelineStage.StageType type = stage.getStageType();
    switch (stage.getStageType()) {
    case COUNT:
      return addStageCount((MongoStageCount) stage, queryRef);
    case LIMIT:
      return addStageLimit((MongoStageLimit) stage, queryRef);
    case GROUP:
      return addStageGroup((MongoStageGroup) stage, queryRef, isView);
    case SKIP:
      return addStageSkip((MongoStageSkip) stage, queryRef);
    case MATCH:
      return addStageMatch((MongoStageMatch) stage, queryRef);
    case SORT:
      return addStageSort((MongoStageSort) stage, queryRef);
    case PROJECT:
    case ADD_FIELDS:
    case SET:
    case UNSET:
      return addStageProject((MongoStageProject) stage, queryRef, new String[] {JSON_COLUMN_NAME}, null);
    case LOOKUP:
      return addStageLookup((MongoStageLookup) stage, queryRef);
    case REPLACE_ROOT:
      return addStageReplaceRoot((MongoStageReplaceRoot) stage, queryRef, null);
    case UNWIND:
      return addStageUnwind((MongoStageUnwind) stage, queryRef);
    case FACET:
      return addStageFacet((MongoStageFacet) stage, isView);
    case UNIONWITH:
      return addStageUnionWith((MongoStageUnionWith) stage, queryRef);
    case BUCKET:
      return addStageBucket((MongoStageBucket) stage, queryRef, isView);
    case SAMPLE:
      return addStageSample((MongoStageSample) stage, queryRef);
    case SQL:
      return addStageSql((MongoStageSQL) stage, queryRef);
    case VECTOR_SEARCH:
      if (cmd.getMongoContext().getConfiguration().allowPreview() || isPreview(stage.getHint())) { 
        return addStageVectorSearch((MongoStageVectorSearch) stage, queryRef);}
    case LIST_SEARCH_INDEXES:
      if (cmd.getMongoContext().getConfiguration().allowPreview() || isPreview(stage.getHint())) { 
        return addStageListSearchIndexes((MongoStageListSearchIndexes) stage, queryRef);}
    default:
      return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(new Object[] {type.getName()}));
    }
  }

  /**
   * Embeds caller-supplied SQL as its own block. When earlier blocks exist, the block named by
   * queryRef is first republished under a validated quoted name, INPUT by default, so the SQL can
   * select from it by that name. Batched stages are rejected, and only the first list of bind
   * values is added.
   */
  private AddStageResult addStageSql(MongoStageSQL stage, int queryRef) throws MongoSodaException {
    if (stage.isBatch()) {
      throw new MongoSodaException("Stage may not use batching");
    }
    if (queryCount > 0) {
      String inputName = stage.getInputName();
      if (inputName == null) {
        inputName = "INPUT";
      }
      validateSqlQuotedIdentifier(inputName);
      appendBeginQueryName(inputName, JSON_COLUMN_NAME);
      appendSelectFrom(1, null, queryRef);
      appendEndQuery(true);
    }
    appendBeginQuery();
    sql.append(stage.getSql());
    appendEndQuery(true);
    List<List<StatementBinder>> binders = stage.getBindValues();
    if (binders != null) {
      // Should this check that the size of binders is 1?
      bindValues.addAll(binders.get(0));
    }
    return success();
  }

  /**
   * True when the hint is a document whose $preview field holds any number; the numeric value
   * itself is not examined.
   */
  private boolean isPreview(BsonValue hint) {
    if (hint != null && hint.isDocument()) {
      BsonValue preview = hint.asDocument().get("$preview");
      return preview != null && preview.isNumber();
    }
    return false;
  }

  /**
   * Reads $useOraNum from the command hint, not the stage hint. Any numeric value disables the
   * type columns and the typed value conversion of group results.
   */
  private boolean isUseOraNumSet() throws MongoSodaException {
    BsonValue hint = cmd.getHint();
    if (hint != null && hint.isDocument()) {
      BsonValue useOraNum = hint.asDocument().get("$useOraNum");
      return useOraNum != null && useOraNum.isNumber();
    }
    return false;
  }

  /**
   * Splits a dotted field path on '.' and formats the segments as a JSON path literal through
   * getPathInLiteral, so 'a.b' becomes a two-step path.
   */
  public static String convertToPathExpr(String path) {
    StringBuilder sb = new StringBuilder();
    getPathInLiteral(Arrays.asList(path.split("\\.")), sb);
    return sb.toString();
  }

  /**
   * Builds the JSON request for dbms_hybrid_vector.search and binds it as one value. The returned
   * rowid and score pairs are joined back to the block named by queryRef by rowid, highest score
   * first. The index name gets the collection prefix and double quotes, the query vector is sent
   * only when the stage has one, and topN is the stage limit.
   */
  private AddStageResult addStageVectorSearch(MongoStageVectorSearch stage, int queryRef) throws MongoSodaException {
    BsonDocument payload = new BsonDocument();
    String indexName = '"'
        + MongoSodaHandler.prependCollectionName(handler.getCollection(), stage.getIndexName())
        + '"';
    payload.put("hybrid_index_name", new BsonString(indexName));

    BsonDocument vector = new BsonDocument();
    if (stage.hasQueryVector()) {
      StringBuilder queryVector = new StringBuilder();
      stage.appendVector(queryVector);
      vector.put("search_vector", new BsonString(queryVector.toString()));
    }
    BsonArray path = new BsonArray(1);
    path.add(new BsonString(convertToPathExpr(stage.getPath())));
    vector.put("inpath", path);
    vector.put("search_mode", new BsonString("DOCUMENT"));
    vector.put("aggregator", new BsonString("MAX")); // TODO Check
    payload.put("vector", vector);

    BsonDocument returnDoc = new BsonDocument();
    BsonArray returnValues = new BsonArray(2);
    returnValues.add(new BsonString("rowid"));
    returnValues.add(new BsonString("score"));
    returnDoc.put("values", returnValues);
    returnDoc.put("topN", new BsonInt32(stage.getLimit()));
    payload.put("return", returnDoc);

    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendId(JSON_COLUMN_NAME);
    sql.append(" from (");
    appendNewline(2);
    sql.append("select dbms_hybrid_vector.search(");
    appendBindVariable(payload);
    sql.append(") vs from dual");
    appendNewline(1);
    sql.append("),");
    appendNewline(1);
    // json_table turns the result array into rid and score rows; the inner join drops rows of q
    // that the search did not return.
    sql.append("json_table(vs,'$[*]' columns (rid varchar2 path '$.rowid', score number path '$.score')) r");
    appendNewline(1);
    sql.append("join ");
    appendQueryNameAsId(queryRef);
    sql.append(" q on q.rowid = r.rid");
    appendNewline(1);
    sql.append("order by r.score desc");
    appendEndQuery(true);
    return success();
  }

  /**
   * Lists text indexes on the collection's table from ctx_user_indexes as documents with id,
   * fullName and a name without the collection prefix, plus the constants status READY and
   * queryable true. Optional id and name filters are written as quoted literals; the name filter
   * gets the collection prefix first, the form stored in idx_name.
   */
  private AddStageResult addStageListSearchIndexes(MongoStageListSearchIndexes stage, int queryRef) 
    throws MongoSodaException {
    String tableName = handler.getDbObjectName();
    appendBeginQuery();
    appendNewline(1);
    sql.append("select json{").append("'id' value idx_id,");
    appendNewline(2);
    sql.append("'fullName' value idx_name,");
    appendNewline(2);
    // The collection name has its single quotes doubled because it sits inside a literal. The
    // replace strips the $ora:<collection>. prefix from the index name.
    sql.append("'name' value replace(idx_name, '$ora:").append(handler.getCollection().replace("'", "''")).append(".', ''),");
    appendNewline(2);
    sql.append("'status' value 'READY',");
    appendNewline(2);
    sql.append("'queryable' value true}");
    appendNewline(1);
    sql.append("from ctx_user_indexes");
    appendNewline(1);
    sql.append("where idx_table = ");
    appendSingleQuotedString(tableName);

    String indexId = stage.getIndexId();
    if (indexId != null) {
      sql.append(" and idx_id = ");
      appendSingleQuotedString(indexId);
    }
    String indexName = stage.getIndexName();
    if (indexName != null) {
      indexName = MongoSodaHandler.prependCollectionName(handler.getCollection(), indexName);
      sql.append(" and idx_name = ");
      appendSingleQuotedString(indexName);
    }
    appendEndQuery(true);
    return success();
  }

  /**
   * Emits one aggregate row, { <field>: count(*) }, over the input block, with the field name
   * bound as a string.
   */
  private AddStageResult addStageCount(MongoStageCount stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    sql.append("select ");

    appendHint(stage.getHint());
    // TODO: ensure field is a valid MongoDB field
    sql.append("json { ");
    appendStringBindVariable(stage.getField());
    sql.append(" value count(*) ");
    sql.append("}");
    sql.append(" ");
    appendFromClause(-1, queryRef);
    // no document is returned when nothing was counted
    sql.append(" having count(*) > 0");
    appendEndQuery(false);
    return success();
  }

  /**
   * The limit is written into the text as a literal, so 5 gives 'fetch first 5 rows only'.
   */
  private AddStageResult addStageLimit(MongoStageLimit stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long limit = stage.getLimit();
    sql.append(" fetch first " + Long.toString(limit) + " rows only");
    appendEndQuery(true);
    return success();
  }

  /**
   * The skip count becomes a literal offset clause, so 10 gives 'offset 10 rows' and drops the
   * first ten rows of the input.
   */
  private AddStageResult addStageSkip(MongoStageSkip stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long skip = stage.getSkip();
    sql.append(" offset " + Long.toString(skip) + " rows");
    appendEndQuery(true);
    return success();
  }

  /**
   * The sort spec is combined with no filter into a filter document, which appendWhereAndOrderBy
   * turns into this block's ordering.
   */
  private AddStageResult addStageSort(MongoStageSort stage, int queryRef)
    throws BsonInvalidOperationException, MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    BsonValue sortSpec = stage.getSortSpec();
    BsonDocument filter = MongoCmdDml.combineFilterSort(null, (BsonDocument) sortSpec, null, true);
    appendWhereAndOrderBy(filter, 1, JSON_COLUMN_NAME);
    appendEndQuery(true);
    return success();
  }

  /**
   * With a probability, applies the SQL sample clause to the input block using that value as
   * written. Otherwise rows are shuffled by dbms_random.value and kept while rownum is at most the
   * bound size. A positive-infinite size keeps every row in random order.
   */
  private AddStageResult addStageSample(MongoStageSample stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    BigDecimal probability = stage.getProbability();
    BsonValue size = stage.getSize();
    if (probability != null) {
      appendNewline(1);
      sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" from ");
      appendQueryNameAsId(queryRef);
      sql.append(" sample(").append(probability).append(")");
    } else {
      appendNewline(1);
      sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" from (");
      appendNewline(2);
      sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      appendFromClause(2, queryRef);
      appendNewline(2);
      sql.append("order by dbms_random.value");
      appendNewline(1);
      sql.append(")");
      if (!stage.isPositiveInfinite()) {
        sql.append(" where rownum <= ");
        // TODO: Require $sample to be only applied once?, reuse size across batch binds
        appendBindVariable(size);
      }
      // TODO: Have getSize return min(collsize, size)?
    }
    appendEndQuery(true);
    return success();
  }

  /**
   * Rewrites the filter with this collection's id handling, duality-view flag, database version,
   * compatibility setting and request log, then translates it into the where clause of a block
   * over the input.
   */
  private AddStageResult addStageMatch(MongoStageMatch stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    FilterRewriteOptions options = new FilterRewriteOptions.Builder().
      idRewrite(doIdRewrites(handler)).
      isDualityView(handler.isCollectionDualityViewBased()).
      dbMajorVersion(handler.getDbMajorVersion()).
      compatible(handler.getCompatible()).
      writer(handler.getRequestLog()).build();

    BsonDocument bFilter =  MongoSodaFilter.rewrite(stage.getFilter(), options);
    appendWhereAndOrderBy(bFilter, 1, JSON_COLUMN_NAME);
    appendEndQuery(true);
    return success();
  }

  /**
   * doIdRewrites Determine if we do ID minding rewrites for a filter
   * 
   * This check handles cases when the collection does not exist and does not
   * yet have a stable ID field configured. We look at some other attributes
   * to attempt to figure out if we need to do mindful rewrites.
   * 
   * @param handler SQL DB representation for the collection
   * @return true if the filter should get ID rewrites
   * @throws MongoSodaException
   */
  private boolean doIdRewrites(MongoSodaHandler handler) throws MongoSodaException {
    // All four conditions must hold; for example, a key column that is not VARCHAR2 turns id
    // rewrites off even when prevHasId is set.
    boolean doIdRewrites = handler.isCollectionExists()
      && prevHasId
      && "VARCHAR2".equals(handler.getKeyColumnType())
      && "EMBEDDED_OID".equals(handler.getKeyAssignmentMethod());
    return doIdRewrites;
  }

  /**
   * Returns the $sort that comes right before the $group or $bucket, if any. $first/$last take
   * their order keys from it.
   */
  private MongoStageSort getPreviousSortStage(PipelineStage stage) {
    return ((MongoStageGroup) stage).getFirstLastOrder();
  }
  /**
   * Roles of columns in the group blocks: KEY for group keys, ACCUM for accumulated values,
   * TYPE_SUM for $sum type codes, TYPE_DIV for $avg and standard-deviation type codes, and
   * GROUP_ORDER_KEY for the T and K ordering columns of $top/$bottom and $first/$last.
   */
  public enum ColumnType { KEY, ACCUM, TYPE_SUM, TYPE_DIV, GROUP_ORDER_KEY; }
  /**
   * One column of the group blocks. isCount marks a $count accumulator, which has no input column
   * and is left out of input and type-block lists. stype is kept for TYPE_SUM columns so a single
   * int32 input can skip the runtime type check.
   */
  public record GroupColumn(String name, ColumnType colType,
                            boolean isCount, MongoExpression.ExpressionStaticType stype) {
    /**
     * Type columns are reduced with max in the grouping block and read by appendAccumulatorValue.
     */
    boolean isTypeColumn() {
      return colType == ColumnType.TYPE_DIV
        || colType == ColumnType.TYPE_SUM;
    }
  }

  /**
   * Opens the next numbered with-block header, naming the columns of the input select, and returns
   * the column list that later blocks reuse. The order is KEY0 to KEY<keyCount-1>, ACC<i> per
   * non-$count accumulator, T1..Tn for distinct $top/$bottom sort keys, then K columns for
   * $first/$last. The list also holds $count entries and type columns that the header omits. With
   * one key, accumulators [$sum, $count, $first], no sort and typed output, the header is KEY0,
   * ACC0, ACC2, K1 and the list is KEY0, ACC0, TYPS0, ACC1, ACC2, K1.
   */
  private List<GroupColumn> appendGroupByColumnNames(MongoAccumulator[] accumulators, MongoStageSort sort,
                             Map<Integer, BsonDocument> sortByMap, Map<String, Integer> sortByReference,
                             int keyCount, PipelineStage stage, MongoExpression[] expressions)
    throws MongoSodaException {
    boolean isFirstLastUsed = false;
    int tbIdx = 1;
    List<GroupColumn> cols = new ArrayList<>(4);
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    for (int i = 0; i < keyCount; i++) {
      if (i != 0) {
        sql.append(", ");
      }
      String keyName = "KEY" + i;
      appendId(keyName);
      cols.add(new GroupColumn(keyName, ColumnType.KEY,
                               false, null));
    }
    for (int i = 0; i < accumulators.length; i++) {
      String accName = "ACC" + i;
      if (accumulators[i] == MongoAccumulator.$count) {
        // $count needs no accumulated column
        cols.add(new GroupColumn(accName, ColumnType.ACCUM,
                                 true, null));
      } else {
        if (accumulators[i] == MongoAccumulator.$first || accumulators[i] == MongoAccumulator.$last) {
          isFirstLastUsed = true;
        }
        sql.append(", ");
        sql.append("\"").append(accName).append("\"");
        // Each sortBy key gets a T number the first time it appears, shared by every $top/$bottom
        // that sorts on it; sortBy {a:1} and {a:-1, b:1} give a→T1 and b→T2.
        if (accumulators[i] == MongoAccumulator.$top || accumulators[i] == MongoAccumulator.$bottom) {
          // give each distinct sortBy key its own T column
          BsonDocument sortBy = sortByMap.get(i);
          for (Map.Entry<String, BsonValue> entry : sortBy.entrySet()) {
            String keyVal = entry.getKey();
            if (!sortByReference.containsKey(keyVal)) {
              sortByReference.put(keyVal, tbIdx++);
            }
          }
        }
        cols.add(new GroupColumn(accName, ColumnType.ACCUM,
                                 false, null));
        // APPEND the type columns
        if (is23aiOrNewer() && !isUseOraNumSet()) {
          if (accumulators[i] == MongoAccumulator.$sum) {
            cols.add(new GroupColumn("TYPS" + i, ColumnType.TYPE_SUM,
                                     false, expressions[i].returnType()));
          } else if (accumulators[i] == MongoAccumulator.$avg || 
                     accumulators[i] == MongoAccumulator.$stdDevPop ||
                     accumulators[i] == MongoAccumulator.$stdDevSamp) {
            cols.add(new GroupColumn("TYPD" + i, ColumnType.TYPE_DIV,
                                     false, null));
          }
        }
      }
    }
    // order columns for $top and $bottom
    if (tbIdx > 1) {
      // T columns follow in numbering order, which is also the insertion order
      // appendSortByReference reads from the same LinkedHashMap.
      int count = 1;
      while (count < tbIdx) {
        String nameT = "T" + count++;
        sql.append(", ");
        sql.append("\"").append(nameT).append("\"");
        cols.add(new GroupColumn(nameT, ColumnType.GROUP_ORDER_KEY,
                                 false, null));
      }
    }
    // order columns for $first and $last
    if (isFirstLastUsed) {
      // With a preceding sort there is one K column per sort key. Without one there is a single
      // K1, which appendFirstLastOrder fills with rownum.
      if (sort != null) {
        int size = sort.getSpecSize();
        for (int i = 0; i < size; i++) {
          String nameK = "K" + (i + 1);
          sql.append(", \"").append(nameK).append("\"");
          cols.add(new GroupColumn(nameK, ColumnType.GROUP_ORDER_KEY,
                                   false, null));
        }
      } else {
        sql.append(", \"K1\"");
        cols.add(new GroupColumn("K1", ColumnType.GROUP_ORDER_KEY,
                                 false, null));
      }
    }
    sql.append(") as (");
    appendNewline(1);
    return cols;
  }

  /**
   * Writes the T columns of the input select, one per distinct sortBy key in map order. Each holds
   * the key's value in raw comparable form; coalesce turns a missing field into JSON null so the
   * row still takes part in ordering.
   */
  private void appendSortByReference(Map<String, Integer> sortByReference)
    throws MongoSodaException {
    int count = 0;
    sql.append(",");
    for (Map.Entry<String, Integer> sortBy : sortByReference.entrySet()) {
      String sortKey = sortBy.getKey();
      int referenceNum = sortBy.getValue();
      MongoExpression expr = new MongoPathExpr("$" + sortKey);
      appendNewline(2);
      sql.append("json_value(");
      appendNewline(3);
      sql.append("coalesce(");
      appendNewline(4);
      appendExpression(expr, -1, false);
      sql.append(",");
      appendNewline(4);
      sql.append("json('null')");
      appendNewline(3);
      sql.append("),");
      appendNewline(3);
      sql.append("'$' returning any")
                      .append(" ora_rawcompare");
      appendNewline(2);
      sql.append(") T").append(referenceNum);
      count++;
      if (count != sortByReference.size()) {
        sql.append(",");
      }
    }
  }

  /**
   * Writes the K columns for $first/$last and returns their directions, or null when there is no
   * preceding sort. A sort value of 1 gives asc and any other number desc, so {a:1, b:-1} gives K1
   * asc, K2 desc. Without a sort, K1 is rownum and ordering follows input row order.
   */
  private String[] appendFirstLastOrder(boolean isFirstLastUsed, MongoStageSort sort)
    throws MongoSodaException {
    String[] sortDirections = null;
    if (isFirstLastUsed) {
      sql.append(",");
      if (sort != null) {
        BsonDocument sortSpec = sort.getSortSpec();
        sortDirections = new String[sortSpec.size()];
        int i = 0;
        for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
          String sortKey = entry.getKey();
          int sortDir = BsonJsonUtils.asNumber(sortSpec.get(sortKey)).intValue();
          MongoExpression expr = new MongoPathExpr("$" + sortKey);
          if (sortDir == 1) {
            sortDirections[i] = "asc";
          } else {
            sortDirections[i] = "desc";
          }
          appendNewline(2);
          sql.append("json_value(");
          appendNewline(3);
          appendExpression(expr, -1, false);
          sql.append(", '$' returning any")
          .append(" ora_rawcompare");
          appendNewline(2);
          sql.append(") K").append(++i);
          if (i != sortSpec.size()) {
            sql.append(",");
          }
        }
      } else {
        appendNewline(2);
        sql.append("rownum K1");
      }
    }
    return sortDirections;
  }

  /**
   * Writes one select expression of the type-check block. TYPE_SUM maps the accumulated value's
   * JSON type to a code: int 1, long 2, decimal 3, float/number/double 4, anything else 0.
   * TYPE_DIV gives 2 for decimal and 1 otherwise. Because the codes rise with width, max over a
   * group yields the widest type seen. Other columns pass through by name.
   */
  private void appendTypeValidation(GroupColumn col, List<GroupColumn> cols, int idx) {
    if (col.colType() == ColumnType.TYPE_SUM) {
      // add typechecks for accumulators
      if (col.stype.item() == MongoExpression.ItemType.INT32
          && col.stype.qty() == MongoExpression.Quantifier.ONE) {
        sql.append("1 "); // Type is int always
        return;
      }
      // the accumulated column comes right before its type column
      String colName = cols.get(idx - 1).name;
      appendNewline(2);
      sql.append("case ");
      appendNewline(3);
      sql.append("when json_exists(");
      appendId(colName);
      sql.append(", '$?(@.type2() == \"int\")') then 1");
      appendNewline(3);
      sql.append("when json_exists(");
      appendId(colName);
      sql.append(", '$?(@.type2() == \"long\")') then 2");
      appendNewline(3);
      sql.append("when json_exists(");
      appendId(colName);
      sql.append(", '$?(@.type2() in (\"float\",\"number\",\"double\"))') then 4");
      appendNewline(3);
      sql.append("when json_exists(");
      appendId(colName);
      sql.append(", '$?(@.type2() == \"decimal\")') then 3");
      appendNewline(3);
      sql.append("else 0");
      appendNewline(2);
      sql.append("end");
    } else if (col.colType() == ColumnType.TYPE_DIV) {
      String colName = cols.get(idx - 1).name;
      appendNewline(2);
      sql.append("case ");
      sql.append("when json_exists(");
      appendId(colName);
      sql.append(", '$?(@.type2() == \"decimal\")') then 2");
      appendNewline(3);
      sql.append("else 1");
      appendNewline(2);
      sql.append("end");
    } else {
      appendId(col.name);
    }
  }

  /**
   * Writes ' value <expr>' for one field of the result document. With typed output, $count becomes
   * int, long or double by size. $sum takes the narrowest of int, long, decimal or double that its
   * type code and value allow. $avg and the standard deviations give decimal when a decimal input
   * was seen, else double. For $sum, ints totalling 7 give int, ints totalling 3000000000 give
   * long, and any double input gives double. Other accumulators and untyped output emit ACC<i> as
   * is.
   */
  private void appendAccumulatorValue(MongoAccumulator accum, int idx)
    throws MongoSodaException {
    if (is23aiOrNewer() && !isUseOraNumSet()) {
      String acc = "\"ACC" + idx + "\"";
      switch (accum) {
      case $count:
        sql.append(" value case");
        appendNewline(3);
        sql.append("when ").append(acc).append(" <= 2147483647 then");
        appendNewline(4);
        sql.append("json_scalar(" + acc + " as int)");
        appendNewline(3);
        sql.append("when ").append(acc).append(" <= 9223372036854775807 then");
        appendNewline(4);
        sql.append("json_scalar(" + acc + " as long)");
        appendNewline(3);               
        sql.append("else");   
        appendNewline(4);
        sql.append("json_scalar(to_binary_double(").append(acc).append("))");
        appendNewline(3);
        sql.append("end");
        break;        
      case $avg:
      case $stdDevPop:
      case $stdDevSamp:
        String typ = "\"TYPD" + idx + "\"";
        sql.append(" value case");
        appendNewline(3);
        sql.append("when ").append(typ).append(" = 2 then");
        appendNewline(4);
        sql.append("json_scalar(").append(acc).append(" as decimal)");
        appendNewline(3);
        sql.append("when ").append(typ).append(" = 3 then");
        appendNewline(4);
        sql.append("json_scalar(to_binary_double(").append(acc).append("))");
        appendNewline(3);
        sql.append("else");
        appendNewline(4);
        sql.append("json_scalar(to_binary_double(").append(acc).append("))");
        appendNewline(3);
        sql.append("end");
        break;
      case $sum:
        // pick the narrowest type that holds the sum
        typ = "\"TYPS" + idx + "\"";        
        sql.append(" value case");
        appendNewline(3);
        sql.append("when ").append(typ)
          .append(" <= 1 and ").append(acc)
          .append(" <= 2147483647 and ").append(acc)
          .append(" >= -2147483648 then");
        appendNewline(4);
        sql.append("json_scalar(" + acc + " as int)");
        appendNewline(3);
        sql.append("when ").append(typ)
          .append(" <= 2 and ").append(acc)
          .append(" <= 9223372036854775807 and ").append(acc)
          .append(" >= -9223372036854775808 then");
        appendNewline(4);
        sql.append("json_scalar(" + acc + " as long)");
        appendNewline(3);
        sql.append("when ").append(typ).append(" <= 3 then");
        appendNewline(4);
        sql.append("json_scalar(").append(acc).append(" as decimal)");
        appendNewline(3);
        sql.append("else");
        appendNewline(4);
        sql.append("json_scalar(to_binary_double(").append(acc).append("))");
        appendNewline(3);
        sql.append("end");
        break;
      // For all else, return what you get
      default:
        sql.append(" value ").append(acc);
        break;
      }
    } else {
      sql.append(" value \"ACC").append(idx).append("\"");
    }
  }

  /**
   * Adds a block over the input select that keeps every non-$count column and computes each type
   * column from the accumulated column listed just before it, so the grouping block can read both.
   * The separate counter writes commas only between emitted columns, since $count entries are
   * skipped.
   */
  private void appendColumnsAndTypes(List<GroupColumn> cols) {
    sql.append(",");
    appendNewline(0);
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    // skip the $count columns
    int idxCountAcc = 0;
    for (int i = 0; i < cols.size(); i++) {
      GroupColumn col = cols.get(i);
      if (!col.isCount()) {
        if (idxCountAcc > 0) {
          sql.append(", ");
        }
        appendId(col.name);
        ++idxCountAcc;
      }
    }
    sql.append(") as (");
    appendNewline(1);
    sql.append("select ");
    appendNewline(2);
    // select type checks
    idxCountAcc = 0;
    for (int i = 0; i < cols.size(); i++) {
      GroupColumn col = cols.get(i);
      if (!col.isCount()) {
        if (idxCountAcc > 0) {
          sql.append(", ");
        }
        appendTypeValidation(col, cols, i);
        ++idxCountAcc;
      }      
    }
    appendFromClause(1, queryCount - 1);
    appendEndQuery(true);
  }

  /**
   * Output the accumulator selection column contents, the grouping query
   * and the final query building the result documents
   *
   * @param fields all the fields being accumulated by this grouping
   * @param accumulators the accumulator types
   */
  private AddStageResult appendGroupByExpressions(String[] fields, MongoAccumulator[] accumulators,
                                                  MongoExpression[] expressions, PipelineStage stage,
                                                  MongoStageSort sort, int queryRef,
                                                  Map<Integer, BsonDocument> sortByMap,
                                                  Map<String, Integer> sortByReference,
                                                  LinkedHashMap<String, MongoExpression> keys, // may be null
                                                  boolean isView, List<GroupColumn> cols)
    throws MongoSodaException {

    // Continues the input select opened by the caller with one ACC<i> per non-$count accumulator,
    // then the T and K ordering columns, reading from queryRef. The optional type block, the
    // grouping block and the start of the result block follow; the caller closes the last one.
    boolean isFirstLastUsed = false;
    for (int i = 0; i < fields.length; i++) {
      if (accumulators[i] == MongoAccumulator.$count) {
        // no need to output ACC$0
      } else {
        if (accumulators[i] == MongoAccumulator.$first || accumulators[i] == MongoAccumulator.$last) {
          isFirstLastUsed = true;
        }
        sql.append(", ");
        AddStageResult result = appendExpression(expressions[i], 2, false, false, true);
        if (!result.success()) {
          return result;
        }
        // rename column to acc0 to refer to in outer select wo specifying full expression
        sql.append(" as ").append("ACC").append(i);
      }
    }

    if (sortByReference != null) {
      appendSortByReference(sortByReference);
    }
    String[] sortDirections = appendFirstLastOrder(isFirstLastUsed, sort);
    appendFromClause(1, queryRef);
    appendEndQuery(true);

    // query for type checks
    if (cols.stream().anyMatch(c -> c.isTypeColumn())) {
      appendColumnsAndTypes(cols);
    }
    // grouping query
    sql.append(",");
    appendNewline(0);
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    // The grouping header leaves out T and K columns, which only order values inside the
    // aggregates. KEY0 is always first, so the comma test on i never fires before the first name.
    for (int i = 0; i < cols.size(); i++) {
      GroupColumn col = cols.get(i);
      if (col.colType() != ColumnType.GROUP_ORDER_KEY) {
        if(i != 0) {
          sql.append(", ");
        }
        appendId(col.name);
      }
    }
    sql.append(") as (");
    appendNewline(1);
    sql.append("select ");
    int accIt = 0;
    for (int i = 0; i < cols.size(); i++) {
      GroupColumn col = cols.get(i);
      if (col.colType() != ColumnType.GROUP_ORDER_KEY) {
        if(i > 0) {
          sql.append(", ");
        }
        // Type columns take max over the group, choosing the widest code. ACCUM columns get their
        // aggregate, with accIt walking accumulators in the same order as their ACC columns. Keys
        // stay plain for the group by, or use any_value in views.
        if (col.isTypeColumn()) {
          appendNewline(2);
          sql.append("max(");
          appendId(col.name());
          sql.append(")");
        } else if (col.colType() == ColumnType.ACCUM) {
          appendNewline(2);
          AddStageResult result = appendAccumulator(accumulators[accIt], accIt,
                                                    sortDirections, sortByReference,
                                                    sortByMap != null ? sortByMap.get(accIt) : null,
                                                    expressions[accIt].returnType());
          ++accIt;
          if (!result.success()) {
            return result;
          }
        } else if (isView) {
          sql.append("any_value(");
          appendId(col.name());
          sql.append(")");
        } else {
          appendId(col.name());
        }
      }
    }
    appendFromClause(1, queryCount - 1);
    sql.append(" group by ");
    appendId("KEY0");
    // For $bucket keys is null and only KEY0 is grouped.
    for (int i = 1; keys != null && i < keys.size(); i++) {
      sql.append(", ");
      appendId("KEY" + i);
    }
    appendEndQuery(true);
    // Final part of query that returns result
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json {");
    appendNewline(2);
    // Compound keys rebuild _id as an object under their original names, written as quoted
    // literals, as in {y: KEY0, m: KEY1}. A single key becomes _id directly.
    if (keys != null) {
      sql.append("'_id' : {");
      int keyCount = 0;
      for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
        if (keyCount != 0) {
          sql.append(", ");
        }
        appendSingleQuotedString(entry.getKey());
        sql.append(" : ").append("\"KEY").append(keyCount++).append("\"");
      }
      sql.append("}");
    } else {
      sql.append("'_id' : \"KEY0\"");
    }
    // Field names are bound as strings; field i pairs with accumulator i.
    for (int i = 0; i < fields.length; i++) {
      sql.append(", ");
      appendNewline(2);
      appendStringBindVariable(fields[i]);
      appendAccumulatorValue(accumulators[i], i);
    }
    appendNewline(1);
    sql.append("}");
    // Reads the grouping block, the latest one. The caller ends this block with appendEndQuery.
    appendFromClause(1);
    appendNewline(1);
    return success();
  }

  /**
   * Translates $bucket as a group on a computed key. A first block pairs each document with its
   * key expression as KEY0. The input select maps KEY0 to the lower boundary of the range holding
   * it, or to the default, and the shared group code aggregates per boundary. Boundaries [0, 10,
   * 20] give 'when KEY0 >= 0 and KEY0 < 10 then 0' and 'when KEY0 >= 10 and KEY0 < 20 then 10';
   * key 15 lands in bucket 10, and key 25 takes the default.
   */
  private AddStageResult addStageBucket(MongoStageBucket stage, int queryRef,
                                        boolean isView)
    throws MongoSodaException {
    MongoExpression key = stage.getKeyExpression();
    MongoExpression[] expressions = stage.getExpressions();
    BsonArray boundaries = stage.getBoundaries();
    BsonValue defaultVal = stage.getDefault();
    String[] fields = stage.getFields();
    MongoAccumulator[] accumulators = stage.getAccumulators();
    Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
    Map<String, Integer> sortByReference = null;
    if (sortByMap != null) {
      sortByReference = new LinkedHashMap<>(sortByMap.size());
    }
    MongoStageSort sort = getPreviousSortStage(stage);
    // A queryCount of zero means this block starts the with clause; otherwise it continues one
    // already open.
    if (queryCount == 0) {
      sql.append("with \n");
    } else {
      sql.append(", \n");
    }
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    appendId("KEY0");
    sql.append(", ");
    appendId(JSON_COLUMN_NAME);
    sql.append(") as (");
    appendNewline(1);
    sql.append("select");
    appendHint(stage.getHint());
    appendNewline(2);
    AddStageResult result = appendExpression(key, 3, false);
    appendNewline(2);
    sql.append(" as \"KEY0\", ");
    if (!result.success()) {
      return result;
    }
    appendId(JSON_COLUMN_NAME);
    appendFromClause(1, queryRef);
    appendNewline(-1);
    sql.append("),");
    appendNewline(-1);
    List<GroupColumn> cols = appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, 1, stage, expressions);
    sql.append("select");
    appendHint(stage.getHint());
    appendNewline(2);
    sql.append("case");
    for (int idx = 0; idx < boundaries.size() - 1; ++idx) {
      appendNewline(3);
      sql.append("when \"KEY0\" >= ");
      appendBindVariable(boundaries.get(idx));
      sql.append(" and \"KEY0\" < ");
      appendBindVariable(boundaries.get(idx + 1));
      sql.append(" then ");
      appendBindVariable(boundaries.get(idx));
    }
    if (defaultVal != null) {
      appendNewline(3);
      sql.append("else ");
      appendBindVariable(defaultVal);
      sql.append(" ");
    }
    appendNewline(2);
    sql.append("end as \"KEY0\"");
    // queryCount - 1 is the key block made above, because appendGroupByColumnNames advanced
    // queryCount for the input select.
    result = appendGroupByExpressions(fields, accumulators, expressions, stage, sort,
                                      queryCount - 1, sortByMap, sortByReference, null,
                                      isView, cols);
    if (!result.success()) {
      return result;
    }
    appendEndQuery(true);
    return success();
  }

  /**
   * add group by statement
   *
   * @param stage the stage to add
   * @param queryRef Query block to group by
   * @throws MongoSodaException
   */
  private AddStageResult addStageGroup(MongoStageGroup stage, int queryRef, 
                                       boolean isView)
    throws MongoSodaException {
    // Opens or continues the with clause, writes the input select header and its key columns, then
    // hands off to appendGroupByExpressions. Several keys become KEY0, KEY1 and so on in the key
    // map's order, and a single key expression becomes KEY0.
    MongoExpression[] expressions = stage.getExpressions();
    String[] fields = stage.getFields();
    MongoAccumulator[] accumulators = stage.getAccumulators();
    Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
    Map<String, Integer> sortByReference = null;
    if (sortByMap != null) {
      sortByReference = new LinkedHashMap<>(sortByMap.size());
    }
    MongoStageSort sort = getPreviousSortStage(stage);
    if (queryCount == 0) {
      sql.append("with \n");
    } else {
      sql.append(", \n");
    }
    MongoExpression key = stage.getKeyExpression();
    LinkedHashMap<String, MongoExpression> keys = stage.getKeyExpressions();
    int keyCount = 0;
    List<GroupColumn> cols = appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, keys == null ? 1 : keys.size(), stage, expressions);
    sql.append("select");
    appendHint(stage.getHint());
    appendNewline(2);
    if (keys != null) {
      for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
        AddStageResult result = appendKeyExpression(keyCount++, entry.getValue());
        if (!result.success()) {
          return result;
        }
      }
    } else {
      AddStageResult result = appendKeyExpression(keyCount, key);
      if (!result.success()) {
        return result;
      }
    }
    AddStageResult result = appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryRef, sortByMap, sortByReference, keys, isView, cols);
    if (!result.success()) {
      return result;
    }
    appendEndQuery(true);
    return success();
  }

  /**
   * Writes one key column KEY<n>. A key known to yield exactly one value is only parenthesized;
   * any other is wrapped in coalesce with JSON null, so documents lacking the key group under JSON
   * null.
   */
  private AddStageResult appendKeyExpression(int keyCount, MongoExpression expr)
    throws MongoSodaException {
    if (keyCount != 0) {
      sql.append(",");
    }
    AddStageResult result;
    if (expr.returnType().qty() == Quantifier.ONE) {
      sql.append("(");
      appendNewline(3);
      result = appendExpression(expr, 3, false);
    } else {
      sql.append("coalesce(");
      appendNewline(3);
      result = appendExpression(expr, 3, false);
      sql.append(",");
      appendNewline(3);
      sql.append("json('null')");
    }
    appendNewline(2);
    sql.append(") as \"KEY").append(keyCount).append("\"");
    return result;
  }

  /*
   *
   * Append accumulator column
   *
   * @param acc accumulator type
   * @param column ordered column, 0 based
   * @param sortSpec sort specification, required for $top and $bottom
   * @param expression static type of the accumulated expression
   */
  private AddStageResult appendAccumulator(MongoAccumulator acc, int column,
      String []sortDirections, Map<String, Integer> sortByReference,
                       BsonDocument sortSpec, ExpressionStaticType expression)
    throws MongoSodaException {
    // Writes the aggregate for ACC<column>. Numeric accumulators use the column directly when it
    // is statically one number; otherwise non-numbers become null for $avg and standard deviations
    // and 0 for $sum. $max and $min skip JSON nulls. $first/$last rank by the K columns and
    // $top/$bottom by the T columns of their sortBy. $push builds an array, and $addToSet also
    // sorts it and removes duplicates.
    switch (acc) {
    case $count:
      // $count has no input column, so it counts the group's rows.
      sql.append("count(1)");
      break;
    case $avg:
      sql.append("avg(");
      if (expression.isItemNumeric()
          && expression.qty() == Quantifier.ONE) {
        appendId("ACC"+column);
      } else {
        appendNullWhenNotNumber(column);
      }
      sql.append(")");
      break;
    case $stdDevPop:
      sql.append("stddev_pop(");
      if (expression.isItemNumeric()
          && expression.qty() == Quantifier.ONE) {
        appendId("ACC"+column);
      } else {
        appendNullWhenNotNumber(column);
      }
      sql.append(")");
      break;
    case $stdDevSamp:
      sql.append("stddev_samp(");
      if (expression.isItemNumeric()
          && expression.qty() == Quantifier.ONE) {
        appendId("ACC"+column);
      } else {
        appendNullWhenNotNumber(column);
      }
      sql.append(")");
      break;
    case $sum:
      sql.append("sum(");
      if (expression.isItemNumeric()
          && expression.qty() == Quantifier.ONE) {
        appendId("ACC"+column);
      } else {
        appendZeroWhenNotNumber(column);
      }
      sql.append(")");
      break;
    case $max:
      // use where it doesn't give me a null
      sql.append("max(");
      appendJsonNullToSqlNull(column);
      sql.append(")");
      break;
    case $min:
      // use where it doesn't give me a null
      sql.append("min(");
      appendJsonNullToSqlNull(column);
      sql.append(")");
      break;
    case $last:
    case $first:
      sql.append("(");
      appendNewline(4);
      // When several rows tie on the K columns, $first returns the smallest of their values and
      // $last the largest.
      if (acc == MongoAccumulator.$first) {
        sql.append("min");
      } else {
        sql.append("max");
      }
      sql.append("(\"ACC").append(column).append("\")");
      sql.append(" keep (dense_rank ");
      if (acc == MongoAccumulator.$first) {
        sql.append("first ");
      } else {
        sql.append("last ");
      }
      sql.append("order by ");
      if (sortDirections == null) {
        sql.append("K1 asc");
      } else {
        for (int i = 0; i < sortDirections.length; i++) {
          sql.append("K").append(i+1).append(" ").append(sortDirections[i]);
          if (i != sortDirections.length -1) {
            sql.append(", ");
          }
        }
      }
      sql.append(")");
      appendNewline(2);
      sql.append(")");
      break;
    case $push:
      sql.append("json_arrayagg(");
      sql.append("\"ACC").append(column).append("\" returning json)");
      break;
    case $top:
    case $bottom:
      sql.append("(");
      appendNewline(4);
      if (acc == MongoAccumulator.$top) {
        sql.append("min");
      } else {
        sql.append("max");
      }
      sql.append("(\"ACC").append(column).append("\")");
      sql.append(" keep (dense_rank ");
      if (acc == MongoAccumulator.$top) {
        sql.append("first ");
      } else {
        sql.append("last ");
      }
      // This is a reference to T1, T2 ...
      sql.append("order by ");
      int i = 0;
      for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
        String sortKey = entry.getKey();
        String order;
        order = (BsonJsonUtils.asNumber(entry.getValue()).intValue() == 1)
          ? "asc" : "desc";
        // appendGroupByColumnNames registered every key of each sortBy, so this lookup always
        // finds a number.
        int reference = sortByReference.get(sortKey);
        sql.append("T").append(reference).append(" ").append(order);
        if (++i != sortSpec.size()) {
          sql.append(", ");
        }
      }
      sql.append(")");
      appendNewline(2);
      sql.append(")");
      break;
    case $addToSet:
      sql.append("json_transform(json_arrayagg(");
      sql.append("\"ACC").append(column).append("\" returning json), sort '$' unique)");
      break;
    default:
      return failure(MongoMessage.PSH_ACCUM_NOT_SUPPORT2.get(new Object[] {acc.toString()}));
    }
    return success();
  }

  /**
   * Turns a JSON null into SQL null, which max and min ignore; values of every other type pass
   * through.
   */
  private void appendJsonNullToSqlNull(int column) {
    sql.append("case when json_value(\"ACC").append(column)
      .append("\",'$.type()') != 'null' then \"ACC").append(column)
      .append("\" else null end");
  }

  /**
   * SQL/JSON standard does not include yet the avg-stddev aggregate functions for non-numbers
   *
   * @param column column acc to convert
   */
  private void appendNullWhenNotNumber(int column) {
    // Only number, double and float values pass. Values 2, "4" and 6 average to 4, because the
    // string becomes null and avg skips it.
    sql.append("case when json_value(\"ACC").append(column)
       .append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
       .append("\" else null end");
  }

  /**
   * Convert to preferred Mongo $sum behavior of returning 0 when there is a non number argument
   * @param column column to convert
   */
  private void appendZeroWhenNotNumber(int column) {
    // Values 2, "x" and 6 sum to 8, the string counting as 0.
    sql.append("case when json_value(\"ACC").append((column))
       .append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
       .append("\" else json_scalar(0) end");
  }

  /**
   * With binds allowed, writes a placeholder and registers a binder that sets the string at the
   * next index. Otherwise the string is inlined as the hex of its OSON encoding and read back with
   * json_value as varchar2. Either way, the value never becomes raw SQL text.
   */
  private void appendStringBindVariable(final String value) throws MongoSodaException {
    if (allowBinds) {
      sql.append("?");
    } else {
      OracleJsonValue bind = convertBsonValueToOsonValue(new BsonString(value), handler);
      String hex = getOsonHex(bind);
      sql.append("json_value(json(hextoraw('").append(hex).append("')), '$' returning varchar2)");
    }
    if (allowBinds) {
      bindValues.add(new StatementBinder() {
          public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
            throws SQLException {
            // The binder receives the last index used, so the increment yields this placeholder's
            // position, which it returns for the next binder.
            ++index;
            // Bound as a plain string rather than with setJSON, which would serialize it as OSON
            stmt.setString(index, value);
            return index;
          }});
    }
  }

  /**
   * Translates each sub-pipeline into its own chain of blocks and records the last block of each.
   * Every chain starts from the facet input captured as queryRef before any sub-pipeline is added.
   * A final block builds one document that maps each output name to an array of its chain's
   * documents, aggregated in rownum order.
   */
  private AddStageResult addStageFacet(MongoStageFacet stage, boolean isView)
    throws MongoSodaException {
    List<String> queryRefs = new ArrayList<>();
    List<PipelineStage> pipelines = stage.getPipelines();
    List<String> objectNames = stage.getObjectNames();
    int queryRef = queryCount;
    for (int i = 0; i < pipelines.size(); ++i) {
      PipelineStage pipeline = pipelines.get(i);
      // the first stage of each sub-pipeline reads from the facet input
      for (int j = 0; pipeline != null; ++j) {
        // Only the first stage names the facet input; later stages read the block just added.
        AddStageResult result = (j == 0)
          ? addStage(pipeline, queryRef, isView)
          : addStage(pipeline);
        if (!result.success()) {
          return result;
        }
        pipeline = pipeline.getPreceding();
      }
      queryRefs.add(WITHPREFIX + queryCount);
    }
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    appendNewline(2);
    sql.append("json_object(");
    for (int i = 0; i < objectNames.size(); ++i) {
      appendNewline(3);
      sql.append("key ");
      appendStringBindVariable(objectNames.get(i));
      sql.append(" value(");
      appendNewline(4);
      sql.append("select json_arrayagg(" + JSON_COLUMN_NAME + " order by rownum returning json)"
               + " from " + queryRefs.get(i));
      appendNewline(3);
      sql.append(")");
      if (i != objectNames.size() - 1) {
        sql.append(",");
      }
    }
    appendNewline(2);
    sql.append("returning json)");
    appendNewline(1);
    sql.append("from dual");
    appendEndQuery(true);
    return success();
  }


  /**
   * Builds the $unionWith sub-pipeline from the named collection, or from a leading $documents
   * stage. It ends with a block that selects the sub-pipeline's output and adds, by union all, the
   * input block named by queryRef. When the collection does not exist and there is no $documents
   * stage, the sub-pipeline is skipped and the final block selects only from the latest block. The
   * handler is switched back to the current collection right after the target's names are read.
   */
  private AddStageResult addStageUnionWith(MongoStageUnionWith stage, int queryRef)
    throws MongoSodaException {
    PipelineStage pipeline = stage.getPipeline();
    PipelineStage docStage = null;
    String collection = stage.getCollection();
    String currColl = handler.getCollection();
    String tableName = null;
    String schemaName = null;
    String columnName = null;
    int queryRefUnion = queryRef;

    boolean collectionExists = handler.setCollection(collection, null);
    // If target does not exist it will just return current stages?
    boolean isDocStage = false;
    // A leading $documents becomes the source, and the rest of the sub-pipeline starts after it.
    if (pipeline != null && pipeline.getStageType() == PipelineStage.StageType.DOCUMENTS) {
        isDocStage = true;
        docStage = pipeline;
        pipeline = pipeline.getPreceding();
    }
    if (collectionExists) {
        tableName = handler.getDbObjectName();
        schemaName = handler.getDBObjectSchemaName();
        columnName = handler.getContentColumnName();
    }
    handler.setCollection(currColl, null);
    if (collectionExists && !isDocStage) {
        appendBeginQuery();
        appendNewline(1);
        sql.append("select ");
        appendHint(stage.getHint());
        appendId(columnName);
        sql.append(" from ");
        appendId(schemaName);
        sql.append(".");
        appendId(tableName);

        appendNewline(-1);
        appendEndQuery(false);
    } else if (isDocStage) {
        setDocumentsCollection((MongoStageDocuments)docStage, true);
    }
    if (collectionExists || isDocStage) {
        while (pipeline != null) {
            AddStageResult result = addStage(pipeline);
            if (!result.success()) {
                return result;
            }
            pipeline = pipeline.getPreceding();
        }
    }
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("\"").append(JSON_COLUMN_NAME).append("\"");

    appendFromClause(1);
    // union all keeps duplicates from both sides.
    if (collectionExists || isDocStage) {
        appendNewline(1);
        sql.append("union all ");
        appendNewline(1);
        sql.append("select ").append("\"").append(JSON_COLUMN_NAME).append("\"").append(" from ");
        appendQueryNameAsId(queryRefUnion);
    }
    appendNewline(-1);
    appendEndQuery(false);
    return success();
  }

  /**
   * Expands the array at the stage path with json_expand_array into one row per element, taking
   * the DATA column it returns. preserveNullAndEmptyArrays keeps documents whose path is missing,
   * empty or null. With includeArrayIndex, ordinality minus one gives a 0-based POSITION, and a
   * second block writes it into each document under that field name; [x, y] yields index 0 and 1.
   */
  private AddStageResult addStageUnwind(MongoStageUnwind stage, int queryRef) throws MongoSodaException {
    String[] path = stage.getPath();
    String includeArrayIndex = stage.getIncludeArrayIndex();
    if(includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      appendBeginQuery(JSON_COLUMN_NAME, "POSITION");
      appendNewline(1);
      sql.append("select jt.");
      appendId(JSON_COLUMN_NAME);
      sql.append(", jt.position-1"); // convert to 0 based
    } else {
      appendBeginQuery();
      appendNewline(1);
      sql.append("select jt.");
      appendId(JSON_COLUMN_NAME);
    }
    appendFromClause(1, queryRef);
    sql.append(", json_expand_array(q.");
    appendId(JSON_COLUMN_NAME);
    sql.append(", '");
    appendPathInLiteral(path);
    sql.append("[*]'");
    if (stage.getPreserveNullAndEmptyArrays()) {
      sql.append(" ignore on missing ignore on empty null on null");
    }
    sql.append(" columns(");
    appendId(JSON_COLUMN_NAME);
    sql.append(" json path '$'");
    if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      sql.append(", position for ordinality");
    }
    sql.append(")) jt");
    appendEndQuery(true);
    if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      appendBeginQuery();
      appendNewline(1);
      sql.append("select json_transform(");
      appendId(JSON_COLUMN_NAME);
      sql.append(", set '$.");
      // The field name is escaped for use inside the single-quoted path literal.
      sql.append(escapeSqlStringLiteral(includeArrayIndex)).append("' = ");
      sql.append("\"POSITION\")");
      appendFromClause(1);
      appendEndQuery(true);
    }
    return success();
  }

  /**
   * Builds the foreign side from the from collection plus any sub-pipeline stages that can run
   * there. It then adds a block that assigns, at the as path, an array of the matching foreign
   * documents. The untouched input document is kept as SOURCE. Any remaining sub-pipeline stage
   * raises an invalid $lookup error, and the handler returns to the local collection before the
   * join block.
   */
  private AddStageResult addStageLookup(MongoStageLookup stage, int queryRef) throws MongoSodaException {
    int lhs = queryRef;
    String from = stage.getFrom();

    String lhsCollection = handler.getCollection();
    selectFromCollection(from, stage.getHint());

    PipelineStage pipeline = stage.getPipeline();
    MongoStageLookup nestedLookup = null;
    // nestedLookup records whether the last pushed stage was a $lookup. If so, the foreign filter
    // reads that block's SOURCE column, the document before its own as field was assigned.
    while (pipeline != null && canPushBeforeLookup(stage, pipeline)) {
      if (pipeline.getStageType() == PipelineStage.StageType.LOOKUP) {
        nestedLookup = (MongoStageLookup) pipeline;
      } else {
        nestedLookup = null;
      }
      AddStageResult result = addStage(pipeline);
      if (!result.success()) {
        return result;
      }
      pipeline = pipeline.getPreceding();
    }
    if (pipeline != null) {
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_STG_LOOKUP);
    }
    handler.setCollection(lhsCollection, null);

    int rhs = queryCount;
    appendBeginQuery(JSON_COLUMN_NAME, "SOURCE");
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json_transform(").append(SUBQUERY_ALIAS).append(".");
    appendId(JSON_COLUMN_NAME);
    sql.append(",");
    appendNewline(2);
    sql.append("assign ");
    appendPathAsLiteral(stage.getAs());
    sql.append(" = json [");
    appendNewline(3);
    sql.append("select ");
    appendHint(stage.getJoinHint());
    sql.append("f.");
    appendId(JSON_COLUMN_NAME);
    appendNewline(3);
    sql.append("from ");
    appendQueryNameAsId(rhs);
    sql.append(" f ");
    appendNewline(3);
    String[] foreignField = stage.getForeignField();
    String[] localField = stage.getLocalField();
    // Without localField the array holds every foreign document. With it, a foreign document
    // matches when its foreign field equals the local value, which json_query extracts and passes
    // as $x.
    if (localField != null) {
      sql.append("where ");
      appendNewline(4);
      sql.append("json_exists(f.");
      if (nestedLookup != null) {
        appendId("SOURCE");
      } else {
        appendId(JSON_COLUMN_NAME);
      }
      sql.append(", '");
      // Use nested path expressions
      sql.append("$?(@");
      appendPathIdentifiers(foreignField);
      sql.append(" == $x)' passing");
      appendNewline(5);
      sql.append("json_query(q.");
      appendId(JSON_COLUMN_NAME);
      sql.append(", '$");
      appendPathIdentifiers(localField);
      sql.append("' error on error disallow array) as \"x\" type(strict)");
      appendNewline(4);
      sql.append(")");
    }
    appendNewline(2);
    sql.append("]");
    appendNewline(2);
    sql.append("type(strict)");
    appendNewline(1);
    sql.append(")");
    sql.append(",").append(SUBQUERY_ALIAS).append(".");
    appendId(JSON_COLUMN_NAME);
    appendFromClause(1, lhs);
    appendEndQuery(true);
    return success();
  }

  /**
   * $match and $sort can always run on the foreign side first. $project and $lookup can only when
   * they leave the foreign field intact, which they do when there is none.
   */
  private boolean canPushBeforeLookup(MongoStageLookup stage, PipelineStage pipeline) {
    switch (pipeline.getStageType()) {
      case MATCH:
        return true;
      case SORT:
        return true;
      case PROJECT:
        return stage.getForeignField() == null || !conflicts(stage, (MongoStageProject) pipeline);
      case LOOKUP:
        // TODO: Do more validation checks on pipeline
        return stage.getForeignField() == null || !conflicts(stage, (MongoStageLookup) pipeline);
      default:
        return false;
    }
  }

  /**
   * EXCLUDE conflicts when the foreign field is one of the excluded keys, or, for _id, when
   * removeKey is true. INCLUDE also decides _id by removeKey; any other foreign field is
   * conflict-free only when it maps to the boolean literal true. Other modes always conflict. Only
   * the first segment of the foreign field is compared.
   */
  private boolean conflicts(MongoStageLookup lookup, MongoStageProject project) {
    String foreignField = lookup.getForeignField()[0];
    switch (project.getMode()) {
      case EXCLUDE:
        // conflicts when the foreign field is projected out
        if (foreignField.equals("_id")) {
          return project.removeKey();
        } else {
          MongoObjectExpr obj = project.getProjection();
          for (String k : obj.getKeys()) {
            if (k.equals(foreignField)) {
              return true;
            }
          }
          return false;
        }
      case INCLUDE:
        // no conflict only when the foreign field is included with true
        if (foreignField.equals("_id")) {
          return project.removeKey();
        } else {
          MongoObjectExpr obj = project.getProjection();
          for (String k : obj.getKeys()) {
            if (k.equals(foreignField)) {
              MongoExpression v = obj.getExpression(k);
              if (v.getExpressionType() == ExpressionType.LITERAL) {
                MongoLiteralOp literal = (MongoLiteralOp) v;
                BsonValue value = literal.getValue();
                if (value.getBsonType() == BsonType.BOOLEAN) {
                  BsonBoolean bool = (BsonBoolean) value;
                  if (bool.getValue()) {
                    return false;
                  }
                }
              }
            }
          }
          return true;
        }
      default:
        return true;
    }
  }

  /**
   * A nested $lookup conflicts when it has no as name, or when the first segment of its as path
   * equals the parent's foreign field, which the assignment would overwrite.
   */
  private boolean conflicts(MongoStageLookup parent, MongoStageLookup child) {
    String as = child.getAs()[0];
    if (as == null) {
      return true;
    }
    return as.equals(parent.getForeignField()[0]);
  }

  private void appendSingleQuotedString(String value) {
    appendSingleQuotedString(value, sql);
  }

  /**
   * Writes value as a SQL string literal, doubling each single quote, so it's becomes 'it''s'. It
   * walks by code point, so supplementary characters are copied whole.
   */
  public static void appendSingleQuotedString(String value, StringBuilder sb) {
    sb.append("'");
    int cp;
    for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
      cp = value.codePointAt(i);
      if (cp == '\'') {
        sb.append("''");
      } else {
        sb.appendCodePoint(cp);
      }
    }
    sb.append("'");
  }

  public void appendDoubleQuotedIdentifier(String value)
    throws MongoSodaException {
    appendDoubleQuotedIdentifier(value, sql);
  }

  /**
   * Writes value as a quoted identifier, accepting only code points from 31 to 127 other than the
   * double quote. dir_1 becomes "dir_1", while a name with a quote or a non-ASCII character raises
   * an invalid identifier error.
   */
  public static void appendDoubleQuotedIdentifier(String value, StringBuilder sb)
    throws MongoSodaException {
    sb.append('"');
    int cp;
    for (int i = 0; i < value.length(); i += Character.charCount(cp)) {
      cp = value.codePointAt(i);
      if (cp < 31 || cp == '"' || cp > 127) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_IDENTIFIER, value);
      } else {
        sb.appendCodePoint(cp);
      }
    }
    sb.append('"');
  }

  /**
   * Writes each segment after a dot, in the form appendQuotedPathIdentifier gives it, so [a, b]
   * yields two steps, .a then .b.
   */
  private void appendPathIdentifiers(String... path) {
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }
}
