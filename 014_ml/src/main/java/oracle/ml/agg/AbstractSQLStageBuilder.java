package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionStaticType;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoExpression.Quantifier;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonValue.OracleJsonType;

import org.bson.BsonBoolean;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/*
 * Shared base for building SQL from aggregation pipeline stages: stage dispatch,
 * expression and bind handling, and the rendering of projections into
 * JSON_TRANSFORM clauses.
 */
public abstract class AbstractSQLStageBuilder {

  private static final String TAB = "  ";

  protected static String WITHPREFIX = "Q";
  protected static String SUBQUERY_ALIAS = "q";
  protected static String JSON_COLUMN_NAME = "DATA";
  protected static String ID_COLUMN_NAME = "ID";
  protected static String RESID_COLUMN_NAME = "RESID";
  
  protected static final OracleJsonFactory FACTORY 
      = new OracleJsonFactory(); 
  protected MongoSodaHandler handler;
  protected StringBuilder sql;
  private MongoExpressionSqlTranslator expressionTranslator;

  protected int queryCount;

  protected List<StatementBinder> bindValues;

  /**
   * When false, values are inlined as hex or static literals and no binders are recorded.
   */
  protected final boolean allowBinds;

  protected boolean prevHasId = false;

  public AbstractSQLStageBuilder(MongoSodaHandler handler) {
    this(handler, true);
  }
  
  public AbstractSQLStageBuilder(MongoSodaHandler handler, boolean allowBinds) {
    queryCount = 0;
    bindValues = new ArrayList<StatementBinder>();
    sql = new StringBuilder();
    expressionTranslator = new MongoExpressionSqlTranslator();
    this.handler = handler;
    this.allowBinds = allowBinds;
  }

  public StringBuilder getBuilder() {
    return sql;
  }

  public List<StatementBinder> getBindValues() {
    return bindValues;
  }

  public int getQueryCount() {
    return queryCount;
  }
  
  public abstract MongoStageSQL build() throws MongoSodaException;

  public AddStageResult addStage(PipelineStage stage) throws MongoSodaException {
    return addStage(stage, false);
  }

  public AddStageResult addStage(PipelineStage stage, boolean isView) throws MongoSodaException {
    return addStage(stage, queryCount, isView);
  }

  /**
   * Snapshots the SQL length, query count and bind count, and restores all three when the stage
   * reports failure, so a rejected stage leaves no partial text or orphan binders behind. A thrown
   * exception skips this rollback.
   */
  public AddStageResult addStage(PipelineStage stage, int queryRef, boolean isView) throws MongoSodaException {
    int position = sql.length();
    int queryCount = this.queryCount;
    int bindValues = this.bindValues.size();

    AddStageResult result = addStageInternal(stage, queryRef, isView);
    if (!result.success()) {
      sql.setLength(position);
      this.queryCount = queryCount;
      while (this.bindValues.size() > bindValues) {
        this.bindValues.remove(this.bindValues.size() - 1);
      }
    }
    return result;
  }

  protected AddStageResult success() {
    return SUCCESS;
  }
  
  protected AddStageResult failure(String reason) {
    return new AddStageResult(false, reason);
  }

  protected abstract AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView) throws MongoSodaException;

  /**
   * Shared by every success; the result has no setters, so sharing is harmless.
   */
  private static final AddStageResult SUCCESS = new AddStageResult(true, null);
  
  protected void appendHint(BsonValue hint) throws MongoSodaException {
    String hintStr = handler.getOracleHint(hint);
    if (hintStr == null) {
      return;
    }
    if (hintStr.indexOf("/*") >= 0 || hintStr.indexOf("*/") >= 0) {
      throw MongoSodaException.buildException(
          MongoMessage.RR_INVALID_AGG_HINT, hintStr);
    }
    sql.append(" /*+ ").append(hintStr).append(" */ ");
  }

  protected AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr) throws MongoSodaException {
    return appendExpression(expr, indent, isDocumentsExpr, false, false);
  }

  protected AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr, boolean inputCheck, boolean forceNewline) throws MongoSodaException {
    AddStageResult result = success();
    switch (expr.getExpressionType()) {
      case LITERAL: {

        if (forceNewline) {
          appendNewline(indent);
        }
        
        MongoLiteralOp op = (MongoLiteralOp) expr;
        BsonValue value = op.getValue();
        // Null and boolean literals are written as JSON text; every other literal goes through the
        // bind path.
        if (value.isNull()) {
          sql.append("json(\'null\')");
        } else {
          if (value.isBoolean()) {
            BsonBoolean bool = (BsonBoolean) value;
            if (bool.getValue()) {
              sql.append("json(\'true\')");
            } else{
              sql.append("json(\'false\')");
            }
          } else {
            appendBindVariable(value, op.returnType());
          }
        }
      } break;

      case PATH_EXPR: {
        if (forceNewline) {
          appendNewline(indent);
        }
        
        sql.append("json_query(");
        appendId(JSON_COLUMN_NAME);
        sql.append(", ");
        sql.append('\'');
        MongoPathExpr pathExpr = (MongoPathExpr) expr;
        // Resets the translator before each path, so earlier state does not leak into this
        // expression.
        expressionTranslator.init(1);
        expressionTranslator.translatePathExpr(pathExpr, null);
        sql.append('\'');
        sql.append(" error on error null on empty)");
      } break;
      
      default: {
        appendNewline(indent);
        sql.append("json_transform(");
        appendNewline(indent + 1);

        if (isDocumentsExpr) {
          sql.append("json{}");
        } else {
          appendId(JSON_COLUMN_NAME);
        }

        sql.append(",");
        appendNewline(indent + 1);

        expressionTranslator.init(indent + 1);
        if (!inputCheck) {
          result = appendJsonTransformSet(expr, true);
        } else {
          // With an input check, the result goes to $tmp, is checked to be an object, and only
          // then replaces the root, so a non-object raises the given error instead of becoming the
          // document.
          if (isSimpleExpression(expr)) {
            sql.append("set '$tmp'  = PATH \'");
            result = expressionTranslator.translateExpr(expr);
            sql.append("\'");
          } else {
            result = expressionTranslator.translateExpr(expr);
          }
          
          sql.append(",");
          appendNewline(indent + 1);
          sql.append("check '$tmp.type() == \"object\"'");
          sql.append(" else '");
          sql.append(MongoMessage.PSH_NON_OBJECT_INPUT.get(new Object[0]));
          sql.append("',");
          appendNewline(indent + 1);
          sql.append("assign '$'  = PATH '$tmp'");
        }
        // The passing clause follows all operations because the translator collects its bind
        // values while translating them.
        appendPassingClause(expressionTranslator.getBindValues(), indent + 1);

        appendNewline(indent + 1);
        sql.append("type(strict)");
        appendNewline(indent);
        sql.append(')');
      } break;
    }
    return result;
  }

  /**
   * TRUE and FALSE both map to boolean. Types not listed give null.
   */
  private String getVariableType(OracleJsonValue bind) {
    switch (bind.getOracleJsonType()) {
      case ARRAY:
        return "array";
      case BINARY:
        if (bind.asJsonBinary().isId()) {
          return "scalar id";
        } else {
          return "scalar binary";
        }
      case DATE:
        return "scalar date";
      case DECIMAL:
        return "scalar number";
      case DOUBLE:
        return "scalar binary_double";
      case FALSE:
        return "scalar boolean";
      case FLOAT:
        return "scalar binary_float";
      case INTERVALDS:
        return "scalar interval day to second";
      case INTERVALYM:
        return "scalar interval year to month";
      case NULL:
        return "scalar null";
      case OBJECT:
        return "object";
      case STRING:
        return "scalar string";
      case TIMESTAMP:
        return "scalar timestamp";
      case TIMESTAMPTZ:
        return "scalar timestamp with time zone";
      case TRUE:
        return "scalar boolean";
      default:
        return null;
    }
  }

  protected void appendBindVariable(ExpressionBind exprBind) throws MongoSodaException {
    appendBindVariable(exprBind.bindValue, exprBind.bindType, exprBind.stype);
  }
  
  protected void appendBindVariable(BsonValue value) throws MongoSodaException {
    appendBindVariable(value, BindType.JSON, null);
  }

  private void appendBindVariable(BsonValue value, ExpressionStaticType stype) throws MongoSodaException {
    appendBindVariable(value, BindType.JSON, stype);
  }

  private void appendBindVariable(BsonValue value, BindType bindType, ExpressionStaticType stype) throws MongoSodaException {
    // Only single-valued static types are inlined; anything appendStaticValues declines falls back
    // to a bind or a hex literal.
    if ((stype != null) && (stype.qty() == Quantifier.ONE) && appendStaticValues(value, stype)) {
      return;
    }

    OracleJsonValue bind = convertBsonValueToOsonValue(value, handler);
    // With treat available, JSON binds are cast to the type read from the value. SQL binds skip
    // the cast because string SQL binds are set as plain strings.
    if (isTreatAvailable(handler) && (bindType != BindType.SQL)) {
      String type = getVariableType(bind);
      sql.append("treat(");
      if (allowBinds) {
        sql.append("?");
      } else {
        appendOsonValues(bind, sql);
      }
      sql.append(" as json(").append(type).append("))");
    } else if (allowBinds) {
      sql.append("?");
    } else {
      appendOsonValues(bind, sql);
    }

    // Binders are added in the same order as the ? markers they fill. No binder is recorded when
    // values are inlined.
    if (allowBinds) {
      bindValues.add(new StatementBinder() {
        @Override
        public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
          // The index passed in is that of the last bound parameter; the binder fills the next one
          // and returns it, so chained binders advance one by one from 0.
          index++;
          if ((bindType == BindType.SQL) && (bind.getOracleJsonType() == OracleJsonType.STRING)) {
            stmt.setString(index, ((OracleJsonString)bind).getString());
          } else {
            // 2016 is the JDBC type code for JSON
            stmt.setObject(index, bind, 2016);
          }
          return index;
        }
      });
    }
  }

  private boolean appendStaticValues(BsonValue value, ExpressionStaticType stype) throws MongoSodaException {
    switch (stype.item()) {
      case DECIMAL128: {
        Decimal128 dec = value.asDecimal128().getValue();
        // NaN and infinities are handled before bigDecimalValue, which cannot represent them.
        if (dec.isNaN()) {
          sql.append("json_scalar(to_binary_double('NaN'))");
          return true;
        }
        if (dec.isInfinite()) {
          if (dec.isNegative()) {
            sql.append("json_scalar(to_binary_double('-Infinity'))");
          } else {
            sql.append("json_scalar(to_binary_double('Infinity'))");
          }
          return true;
        }

        BigDecimal bd = dec.bigDecimalValue();
        // Only integral decimals are inlined; 12.50 has scale 2 and goes to a bind instead.
        if (bd.scale() != 0) {
          return false;
        }
        String valDecimal = bd.toPlainString();
        sql.append("json_scalar(").append(valDecimal).append(" as decimal)");
        return true;
      } 
        
      case INT32: {
        int valInt = value.asInt32().getValue();
        sql.append("json_scalar(").append(valInt).append(" as int)");
        return true;
      } 
      
      case INT64: {
        long valLong = value.asInt64().getValue();
        sql.append("json_scalar(").append(valLong).append(" as long)");
        return true;
      } 
      
      case STRING: {
        String valStr = escapeSqlStringLiteral(value.asString().getValue(), true);
        // An escaped string that is null or empty is not inlined and falls back to a bind.
        if (valStr == null || valStr.isEmpty()) {
          return false;
        } else {
          sql.append("json_scalar(\'").append(valStr).append("\')");
        }
        return true;
      } 
      default:
        break;
    }
    return false;
  }

  public interface StatementBinder {
    int bind(OraclePreparedStatement statement, int index, MongoSodaHandler handler)
      throws SQLException, MongoSodaException;
  }

  public static class AddStageResult {

    private boolean success;
    private String reason;

    public AddStageResult(boolean success, String reason) {
      this.success = success;
      this.reason = reason;
    }

    public boolean success() {
      return success;
    }

    public String getFailureReason() {
      return reason;
    }
  }

  enum BindType {
    SQL,
    JSON
  }

  private static class ExpressionBind {
    BsonValue bindValue;
    BindType bindType;
    ExpressionStaticType stype;

    ExpressionBind(BsonValue bindValue, BindType bindType, ExpressionStaticType stype) {
      this.bindValue = bindValue;
      this.bindType = bindType;
      this.stype = stype;
    }
  }

  /**
   * Encodes the value as binary OSON and returns it as hex text for inlining.
   */
  protected String getOsonHex(OracleJsonValue bind) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(baos);
    gen.write(bind);
    gen.close();
    byte[] oson = baos.toByteArray();
    String hex = ByteArray.rawToHex(oson);
    return hex;
  }

  private void appendOsonValues(OracleJsonValue bind, StringBuilder sql) throws MongoSodaException {
    String hex = getOsonHex(bind);
    // Used when binds are disallowed, so the value is embedded in the SQL text.
    sql.append("json(hextoraw('").append(hex).append("'))");
  }

  protected AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage,
      int queryRef, String column) throws MongoSodaException {
    if (column != null) {
      appendBeginQuery(JSON_COLUMN_NAME, column);
    } else {
      appendBeginQuery();
    }
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    // The object-type input check is requested only on 23ai or newer.
    AddStageResult result = appendExpression(stage.getExpression(), 1, false, is23aiOrNewer(), false);
    if (column != null) {
      sql.append(", ");
      appendId(column);
    }
    appendFromClause(1, queryRef);
    appendEndQuery(true);
    return result;
  }

  protected AddStageResult addStageProject(MongoStageProject stage,
      int queryRef, String[] columnAliases, String[] columnNames) throws MongoSodaException {

    AddStageResult result = success();
    
    // An empty $set projection adds nothing to the query.
    if (stage.getMode() == MongoStageProject.ProjectionMode.SET && stage.getProjection().isEmpty()) {
      return result;
    }

    appendBeginQuery(columnAliases);
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json_transform(");
    appendNewline(2);
    appendId(JSON_COLUMN_NAME);
    switch (stage.getMode()) {
      case EXCLUDE:

        // _id is removed before the listed paths; the EXCLUDE branch appends no passing clause.
        if (stage.removeKey()) {
          sql.append(", ");
          appendJsonTransformRemove("_id");
        }
        
        projectExclude(stage.getProjection(), new ArrayDeque<String>(2));
        break;

      case INCLUDE: {

        ArrayDeque<String> path = new ArrayDeque<String>(2);
        ArrayDeque<String> paths = new ArrayDeque<String>(2);

        // Computed fields are first set into temporary variables and only assigned to their paths
        // afterwards, so every expression reads the input document rather than fields written by
        // earlier assigns.
        expressionTranslator.init(2);
        result = projectIncludeExpressions(stage.getProjection(), path, paths);
        appendProjectTempVariables(paths);
        
        // The partial SQL is left in place here; addStage truncates it on failure.
        if (!result.success()) {
          return result;
        }
        
        path.clear();
        // Keep runs after the assigns and lists every leaf path, computed ones included, so
        // assigned fields survive. The returned flag stays false once any path was written, so the
        // keep keyword appears only once.
        boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);

        if (stage.removeKey()) {
          sql.append(", ");
          appendJsonTransformRemove("_id");
        } else {
          // _id is kept unless the projection removes it, and it is added after the other paths,
          // so the keep keyword is emitted here when no other path was kept.
          addKeepPath(Collections.singleton("_id"), firstKeep);
        }

        appendPassingClause(expressionTranslator.getBindValues(), 2);
      } break;

      case SET: {

        expressionTranslator.init(2);

        ArrayDeque<String> path = new ArrayDeque<String>(2);
        ArrayDeque<String> paths = new ArrayDeque<String>(2);

        result = projectSetExpressions(stage.getProjection(), path, paths);
        appendProjectTempVariables(paths);

        if (!result.success()) {
          return result;
        }
        
        appendPassingClause(expressionTranslator.getBindValues(), 2);
      } break;
    }

    appendNewline(2);
    sql.append("type(strict)");
    appendNewline(1);
    sql.append(")");
    
    if (columnNames != null) {
      for (int i = 0; i < columnNames.length; i++) {
        sql.append(", ");
        appendId(columnNames[i]);
      }
    }
    
    appendFromClause(1, queryRef);
    appendEndQuery(true);
    return result;
  }
  
  
  private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == ExpressionType.OBJ_EXPR) {
        // Once a path has been written, the flag stays false through all later recursion.
        isFirst = (projectIncludeKeep((MongoObjectExpr) expr, path, isFirst)) && isFirst;
      } else {
        isFirst = addKeepPath(path, isFirst);
      }

      path.removeLast();
    }
    return isFirst;
  }
  
  /**
   * The first path writes ", keep" then the path; later paths write only a comma and the path.
   * Always returns false.
   */
  private boolean addKeepPath(Collection<String> path, boolean isFirst) {
    if (isFirst) {
      sql.append(",");
      appendNewline(2);
      sql.append("keep ");
      appendNewline(3);
      appendPathAsLiteral(path);
      isFirst = false;
    } else {
      sql.append(",");
      appendNewline(3);
      appendPathAsLiteral(path);
    }
    return isFirst;
  }
  
  private AddStageResult projectIncludeExpressions(
    MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths) {
    StringBuilder tmpSB = new StringBuilder();
    for (String key : projection.getKeys()) {
      path.addLast(key);

      MongoExpression expr = projection.getExpression(key);
      // Plain boolean literals are inclusion flags, handled by the keep list alone; a boolean
      // wrapped in $literal is a computed value and is set like any other expression.
      if (expr.getExpressionType() != ExpressionType.LITERAL 
          || ! ((MongoLiteralOp)expr).getValue().isBoolean() 
          || ((MongoLiteralOp)expr).isDollarLiteral()) {
        if (expr.getExpressionType() == ExpressionType.OBJ_EXPR) {
          projectIncludeExpressions((MongoObjectExpr) expr, path, paths);
        } else {
          sql.append(",");
          appendNewline(2);
          // Temporaries are numbered by the count of pending assigns, which is drained only after
          // all sets, so names stay unique within the stage: the third computed field gets $tmpP2.
          String tmpVar = "$tmpP" + paths.size();
          AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
          if (!result.success()) {
            return result;
          }
          tmpSB.setLength(0);
          tmpSB.append("assign \'");
          getPathInLiteral(path, tmpSB);
          tmpSB.append("\' = PATH \'").append(tmpVar).append("\'");
          // On 23ai or newer, non-array results use ignore on empty on both the set and the
          // assign, so an empty result leaves the target field absent instead of writing it.
          if (is23aiOrNewer() && (expr.getExpressionType() != ExpressionType.ARRAY_EXPR)) {
            sql.append(" ignore on empty");
            tmpSB.append(" ignore on empty");
          }
          paths.addLast(tmpSB.toString());
        }
      }
      path.removeLast();
    }
    
    return success();
  }
  
  private AddStageResult projectSetExpressions(
      MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths) throws MongoSodaException {
    Set<String> keys = projection.getKeys();
    StringBuilder tmpSB = new StringBuilder();

    for (String key : keys) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == ExpressionType.OBJ_EXPR) {
        projectSetExpressions((MongoObjectExpr) expr, path, paths);
      } else {
        sql.append(",");
        appendNewline(2);
        String tmpVar = "$tmpP" + paths.size();
        AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
        if (!result.success()) {
          return result;
        }
        tmpSB.setLength(0);
        tmpSB.append("assign \'");
        getPathInLiteral(path, tmpSB);
        tmpSB.append("\' = PATH \'").append(tmpVar).append("\'");
        if (is23aiOrNewer() && (expr.getExpressionType() != ExpressionType.ARRAY_EXPR)) {
          sql.append(" ignore on empty");
          tmpSB.append(" ignore on empty");
        }
        paths.addLast(tmpSB.toString());
      }
      path.removeLast();
    }
    
    return success();
  }
  
  private void appendProjectTempVariables(ArrayDeque<String> paths) {
    // Emits the pending assigns in the order they were queued and leaves the queue empty.
    while (!paths.isEmpty()) {
      sql.append(",");
      appendNewline(2);
      sql.append(paths.pollFirst());
    }
  }
  
  private void projectExclude(MongoObjectExpr projection, ArrayDeque<String> path) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == ExpressionType.LITERAL) {
        sql.append(", ");
        appendNewline(2);
        appendJsonTransformRemove(path);
      } else if (expr.getExpressionType() == ExpressionType.OBJ_EXPR) {
        MongoObjectExpr obj = (MongoObjectExpr) expr;
        projectExclude(obj, path);
      } else {
        // Exclusion projections accept only literal flags or nested objects.
        throw new IllegalStateException();
      }
      path.removeLast();
    }
  }  
  
}
