package oracle.ml.agg;

import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.ml.AggregationUpdateOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * This class supplements the Builder class to build the SQL for
 * aggregation pipeline based updates and inserts.
 *
 */
public class AggregationUpdateBuilder extends AbstractSQLStageBuilder {

  /**
   * Determines whether an update command is being built.
   */
  private boolean buildUpdate;
  
  /**
   * Determines whether an UPDATE-ONE command is used.
   */
  private boolean updateOne;
  
  /**
   * Determines whether an insert command is being built.
   */
  private boolean buildInsert;
  
  /**
   * <code>true</code> if the new updated document is wanted to be returned;
   * otherwise, the previous document is returned.
   */
  private boolean returnNewDoc;

  /**
   * When true, the insert statement prefix and the returning clause
   * are left out of the generated SQL.
   */
  private boolean buildInsertWorkaround;

  /**
   * Hint value for the aggregate update command.
   */
  private BsonValue aggUpdateHint;
  
  /**
   * The name of the alias for the column storing the old document,
   * to be used in the query's projection.
   */
  private static String JSON_COLUMN_NAME_ALIAS = "DATA_OLD";

  /**
   * The name of the alias used for the "WITH" part of the query.
   */
  private static String WITH_CLAUSE_ALIAS = "WCL";
  
  /**
   * Constructor for aggregation update command builder.
   * 
   * @param handler SODA collection to run the pipeline on.
   * @param cmd Mongo command on which to run the pipeline.
   * @param allowBinds Determines whether bind variables are allowed or not.
   * @param opts Options of the aggregation update.
   * 
   */
  public AggregationUpdateBuilder(MongoSodaHandler handler, MongoCmd cmd, boolean allowBinds,
      AggregationUpdateOptions opts) {
    super(handler, true);
    // A null new document means the pipeline updates existing rows; otherwise it builds the
    // document to insert.
    if(opts.getNewDoc() == null) {
      buildUpdate = true;
      buildInsert = false;
    }
    else {
      buildUpdate = false;
      buildInsert = true;
    }
    updateOne = opts.isUpdateOne();
    returnNewDoc = opts.isReturnDocNew();
    this.aggUpdateHint = opts.getHint();
    this.buildInsertWorkaround = opts.isInsertWorkaround();
  }

  @Override
  public MongoStageSQL build() throws MongoSodaException {
    // At least one query must exist before the statement can be finished, so setInitialStatement
    // has to run first.
    if (queryCount == 0) {
      throw new IllegalStateException();
    }
    
    MongoStageSQL stage = new MongoStageSQL();

    // For an update the returning clause reads WCL.DATA_OLD, the column the set clause assigned,
    // so it yields the written document (the statement's return result set). Without returnNewDoc
    // an update returns nothing.
    if (buildUpdate) {
      if(returnNewDoc) {
        sql.append("\n returning ");
        appendId(WITH_CLAUSE_ALIAS);
        sql.append(".");
        appendId(JSON_COLUMN_NAME_ALIAS);
        sql.append(" into ?");
        bindValues.add(new StatementBinder() {
          @Override
          public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
            stmt.registerReturnParameter(++index, OracleTypes.JSON);
            return index;
          }
        });
      }
    }
    else {
      // Finishes an insert from the last query: an _id is generated only when the document has
      // none, and if the original document (passed as DATAO) had an _id, the result must keep the
      // same value or the statement fails with the given message.
      sql.append("\nselect json_transform(");
      appendNewline(1);
      appendId(JSON_COLUMN_NAME);
      sql.append(",");
      appendNewline(1);
      sql.append("set '$._id' = json_scalar(json_id('OID') as id) ignore on existing,");
      appendNewline(1);
      sql.append("case when 'exists($DATAO.\"_id\")' ");
      appendNewline(2);
      sql.append("then (check '$?($.\"_id\" == $DATAO.\"_id\")' ");
      appendNewline(2);
      sql.append("else '_id values in filter and update are not equal')");
      appendNewline(1);
      sql.append("end");
      appendNewline(1);
      sql.append("passing ");
      appendId(JSON_COLUMN_NAME_ALIAS);
      sql.append(" as \"DATAO\") from \"");
      sql.append(WITHPREFIX);
      sql.append(queryCount);
      sql.append("\")");
      // The workaround path drops the returning clause along with the insert prefix. Otherwise the
      // whole inserted document is returned, or only its _id.
      if (!buildInsertWorkaround) {
        if(returnNewDoc) {
          sql.append("\nreturning ");
          appendId(JSON_COLUMN_NAME);
          sql.append(" into ?");
        }
        else {
          sql.append("\nreturning json_transform(");
          appendId(JSON_COLUMN_NAME);
          sql.append(", keep '$._id') into ?");
        }
      }
    }
    stage.setSQL(sql.toString());
    stage.setBindValues(bindValues);

    return stage;
  }
  
  /**
   * Joins an update pipeline to the builder as the update commands run it: the collection's
   * documents, the stages in order, the set clause and the filter; returns the statement.
   *
   * @param first the pipeline's first stage, null for an empty pipeline
   * @param filter the query-by-example filter of the documents to update, with its $orderby
   */
  public MongoStageSQL build(String collection, PipelineStage first, BsonDocument filter)
          throws MongoSodaException {
    setInitialStatement(collection);
    for (PipelineStage stage = first; stage != null; stage = stage.getPreceding()) {
      AddStageResult result = addStage(stage);
      if (!result.success()) {
        throw new MongoSodaException(result.getFailureReason());
      }
    }
    appendWithClauseSelectAndSet(queryCount).appendWhereAndOrderBy(filter, 0);
    return build();
  }

  /**
   * Set the initial statement of the pipeline.
   * 
   * @param collection Add table that the aggregation will be run on.
   * @throws MongoSodaException 
   * 
   */
  public void setInitialStatement(String collection) throws MongoSodaException {

    // Must be called exactly once, before any stage is added.
    if (queryCount != 0) {
      throw new IllegalStateException();
    }
    if(buildUpdate) {
      // Both columns start as the stored document. The pipeline rewrites JSON_COLUMN_NAME while
      // DATA_OLD keeps the row's column, which the set and filter steps use.
      sql.append("update ");
      appendHint(aggUpdateHint);
      sql.append(" (");
      appendBeginQuery(JSON_COLUMN_NAME,
          JSON_COLUMN_NAME_ALIAS);
      String table = handler.getDbObjectName();
      String schema = handler.getDBObjectSchemaName();
      sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(", ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" ");
      appendId(JSON_COLUMN_NAME_ALIAS);
      sql.append(" from ");
      appendId(schema);
      sql.append(".");
      appendId(table);
      appendEndQuery(false, true);
    }
    else if(buildInsert) {
      // The insert prefix is skipped only for the workaround; the WITH queries below are built
      // either way.
      if (!buildInsertWorkaround) {
        sql.append("insert ");
        appendHint(aggUpdateHint);
        sql.append(" into \""+handler.getDbObjectName()+"\" values(");
      }
      // The first query selects the bound new document from dual.
      appendBeginQuery(JSON_COLUMN_NAME);
      sql.append("select ? from dual");
      appendEndQuery(false, false);
      sql.append(",");
      appendNewline(0);
      // The literal 1 and 2 assume the bound query is the first one, which the queryCount check
      // above ensures. The second query exposes the same document twice so the original stays
      // available for the _id check in build.
      sql.append("\"");
      sql.append(WITHPREFIX).append(2);
      sql.append("\" (");
      appendId(JSON_COLUMN_NAME);
      sql.append(",");
      appendId(JSON_COLUMN_NAME_ALIAS);
      sql.append(") as (select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" ");
      appendId(JSON_COLUMN_NAME);
      sql.append(",");
      appendId(JSON_COLUMN_NAME);
      sql.append(" ");
      appendId(JSON_COLUMN_NAME_ALIAS);
      sql.append(" from \"");
      sql.append(WITHPREFIX);
      sql.append(1);
      sql.append("\")");
      // Counts the hand-written second query so later stages and build refer past it.
      queryCount++;
    }
  }

  @Override
  protected AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView)
          throws MongoSodaException {

    PipelineStage.StageType type = stage.getStageType();
    switch (stage.getStageType()) {
    case PROJECT:
    case ADD_FIELDS:
    case SET:
    case UNSET:
	String[] columnAliases = null;
	String[] columnNames = null;
	// Updates always carry both columns through each stage.
	if(buildUpdate) {
          columnAliases = new String[]{JSON_COLUMN_NAME,JSON_COLUMN_NAME_ALIAS};
	}
	else {
	  if(buildInsert) {
	    // The first insert query has only the document column; after the second query both columns
	    // exist.
	    if (queryCount == 0) {
	      columnAliases = new String[]{JSON_COLUMN_NAME};
	    }
	    else if (queryCount > 0) {
	      columnAliases = new String[]{JSON_COLUMN_NAME,JSON_COLUMN_NAME_ALIAS};
	    }
	  }
	  else {
	    columnAliases = new String[]{ID_COLUMN_NAME,JSON_COLUMN_NAME};
	  }
	}
	// DATA_OLD is named so it is carried from the referenced query alongside the rewritten
	// document.
	if(buildUpdate || buildInsert) {
	  columnNames = new String[]{JSON_COLUMN_NAME_ALIAS};
	}
      return addStageProject((MongoStageProject) stage, queryRef, columnAliases, columnNames);
    case REPLACE_ROOT:
      return addStageReplaceRoot((MongoStageReplaceRoot) stage, queryRef, JSON_COLUMN_NAME_ALIAS);
    // Only projection-like stages and $replaceRoot can appear in an update or insert pipeline.
    default:
      return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
    }
  }

  /**
   * Supplies a select-set clause for the WITH clause of an
   * update statement, for a specific query. 
   * The old-document column is set to the value of the
   * current document column.
   * @param queryRef The 1-indexed reference for the query whose
   * results matter.
   */
  public AggregationUpdateBuilder appendWithClauseSelectAndSet(int queryRef) {
      // Selects from query queryRef under alias WCL and assigns the pipeline result to DATA_OLD,
      // the alias of the table's column.
      this.sql.append("\nselect ");
      appendId(JSON_COLUMN_NAME_ALIAS);
      this.sql.append(", ");
      appendId(JSON_COLUMN_NAME);
      this.sql.append(" from \"");
      this.sql.append(WITHPREFIX);
      this.sql.append(queryRef);
      this.sql.append("\") ");
      appendId(WITH_CLAUSE_ALIAS);
      this.sql.append("\nset ");
      appendId(WITH_CLAUSE_ALIAS);
      this.sql.append(".");
      appendId(JSON_COLUMN_NAME_ALIAS);
      this.sql.append(" = ");
      appendId(WITH_CLAUSE_ALIAS);
      this.sql.append(".");
      appendId(JSON_COLUMN_NAME);
    return this;
  }

  /**
   * Append a filter to the current query ref. For an update-one, the filter
   * is placed in a ROWID subquery limited to a single row.
   */
  public AbstractSQLStageBuilder appendWhereAndOrderBy(final BsonDocument bFilter, int indent)
          throws MongoSodaException {
    // The three updateOne checks must stay in this order: open the ROWID subquery, write the
    // filter, then close it with the one-row limit.
    if (updateOne) {
      String table = handler.getDbObjectName();
      String schema = handler.getDBObjectSchemaName();
      this.appendNewline(0);
      this.sql.append("where ROWID in (select ");
      appendHint(aggUpdateHint);
      this.sql.append(" ROWID from ");
      this.appendId(schema);
      this.sql.append(".");
      this.appendId(table);
      this.sql.append(" ");
    }
    if (updateOne) {
      // Inside the subquery the filter runs on the base table's column; otherwise it runs on
      // DATA_OLD, the document as it was before the pipeline.
      appendWhereAndOrderBy(bFilter, indent, JSON_COLUMN_NAME);
    } else {
      appendWhereAndOrderBy(bFilter, indent, JSON_COLUMN_NAME_ALIAS);
    }
    if (updateOne) {
      this.sql.append(" fetch next 1 rows only)");
    }
    return this;
  }
}
