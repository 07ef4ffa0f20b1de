package oracle.ml.agg;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.AbstractSQLStageBuilder.StatementBinder;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A SQL statement with its binders, as a builder makes it from a pipeline, and the hooks that run
 * around it: onPrepare before it, onSuccess after it, onError when it fails.
 * <p>
 * It is also the stage {$sql: "statement"} or {$sql: {statement, binds: [values], inputName}}: a
 * query of the caller's own, reading the stage's input as the block inputName (INPUT by default)
 * and returning one JSON column; binds holds the values of its markers, or an array of such lists
 * for a batch.
 */
public class MongoStageSQL extends PipelineStage {

  /**
   * Work that runs around the statement.
   */
  public interface ExecutionHook {
    void execute(MongoStageSQL stage) throws MongoSodaException;
  }

  private String sql;
  private List<List<StatementBinder>> bindValues;
  private String inputName;
  private ExecutionHook onPrepare;
  private ExecutionHook onSuccess;
  private ExecutionHook onError;
  private MongoSodaHandler handler;
  private MongoContext context;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (stageVal.isString()) {
      sql = stageVal.asString().getValue();
      return;
    }
    BsonDocument doc = assertDocument(stageVal);
    checkFields(doc, "statement", "binds", "inputName");
    sql = getString(doc, "statement", true);
    inputName = getString(doc, "inputName", false);
    if (inputName != null && !AbstractSQLStageBuilder.isValidSqlQuotedIdentifier(inputName)) {
      throw MongoCmd.buildException(MongoMessage.PSH_BAD_QUOT_ID);
    }
    BsonValue binds = doc.get("binds");
    if (binds == null) {
      return;
    }
    if (!binds.isArray()) {
      throw MongoCmd.buildException(MongoMessage.RR_BAD_BATCH_NO_ARR);
    }
    bindValues = new ArrayList<>();
    boolean batch = !binds.asArray().isEmpty() && binds.asArray().get(0).isArray();
    for (BsonValue list : batch ? binds.asArray() : Collections.singletonList(binds)) {
      if (!list.isArray()) {
        throw MongoCmd.buildException(MongoMessage.RR_BAD_BATCH);
      }
      List<StatementBinder> binders = new ArrayList<>();
      for (BsonValue value : list.asArray()) {
        binders.add(binder(value));
      }
      bindValues.add(binders);
    }
  }

  /**
   * A binder that sets a scalar as its SQL value.
   */
  private static StatementBinder binder(BsonValue value) throws MongoSodaException {
    Object object;
    switch (value.getBsonType()) {
      case STRING:     object = value.asString().getValue(); break;
      case INT32:      object = value.asInt32().getValue(); break;
      case INT64:      object = value.asInt64().getValue(); break;
      case DOUBLE:     object = value.asDouble().getValue(); break;
      case DECIMAL128: object = BsonJsonUtils.bigDecimal(value.asDecimal128().getValue()); break;
      case BOOLEAN:    object = value.asBoolean().getValue(); break;
      case NULL:       object = null; break;
      default:
        throw MongoCmd.buildException(MongoMessage.RR_BIND_TYPE_NOT_SUPP);
    }
    return new StatementBinder() {
      @Override
      public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
        index++;
        if (object == null) {
          stmt.setNull(index, Types.NULL);
        } else {
          stmt.setObject(index, object);
        }
        return index;
      }
    };
  }

  @Override
  public StageType getStageType() {
    return StageType.SQL;
  }

  public void setSQL(String sql) {
    this.sql = sql;
  }

  public String getSql() {
    return sql;
  }

  /**
   * Sets the binders of the statement, one per marker in order.
   */
  public void setBindValues(List<StatementBinder> binders) {
    bindValues = Collections.singletonList(binders);
  }

  /**
   * The lists of binders: one, or one per run of a batch; null for none.
   */
  public List<List<StatementBinder>> getBindValues() {
    return bindValues;
  }

  public boolean isBatch() {
    return bindValues != null && bindValues.size() > 1;
  }

  /**
   * The name of the block that holds the stage's input, or null for INPUT.
   */
  public String getInputName() {
    return inputName;
  }

  public void setOnPrepare(ExecutionHook hook) {
    onPrepare = hook;
  }

  public void setOnSuccess(ExecutionHook hook) {
    onSuccess = hook;
  }

  public void setOnError(ExecutionHook hook) {
    onError = hook;
  }

  /**
   * The handler the statement runs on, while it runs.
   */
  public MongoSodaHandler getHandler() {
    return handler;
  }

  /**
   * The connection's context, while the statement runs.
   */
  public MongoContext getContext() {
    return context;
  }

  /**
   * Runs the statement on the handler's connection with the first list of binders: onPrepare
   * first, then the statement and onSuccess; onError when the statement fails. Returns the statement,
   * whose result set holds the rows of a query; the caller closes it.
   */
  public PreparedStatement execute(MongoSodaHandler handler, MongoContext context) throws MongoSodaException {
    this.handler = handler;
    this.context = context;
    if (onPrepare != null) {
      onPrepare.execute(this);
    }
    PreparedStatement stmt = null;
    try {
      stmt = handler.getConnection().prepareStatement(sql);
      int index = 0;
      if (bindValues != null) {
        for (StatementBinder binder : bindValues.get(0)) {
          index = binder.bind((OraclePreparedStatement) stmt, index, handler);
        }
      }
      stmt.execute();
    } catch (SQLException | MongoSodaException e) {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException closing) {
        e.addSuppressed(closing);
      }
      if (onError != null) {
        onError.execute(this);
      }
      throw e instanceof MongoSodaException m ? m : MongoSodaException.fromSqlException((SQLException) e);
    }
    if (onSuccess != null) {
      try {
        onSuccess.execute(this);
      } catch (MongoSodaException | RuntimeException e) {
        try {
          stmt.close();
        } catch (SQLException closing) {
          e.addSuppressed(closing);
        }
        throw e;
      }
    }
    return stmt;
  }
}
