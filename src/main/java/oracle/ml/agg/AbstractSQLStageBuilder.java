/*
 * Builds one SQL statement from aggregation pipeline stages, as a chain of numbered WITH
 * subqueries where each one selects a transformed JSON column from an earlier one. Subclasses
 * dispatch stages through addStageInternal. The helpers here append text to the shared sql
 * builder, bump queryCount for each subquery, and add StatementBinder entries whose order must
 * match the "?" markers in the text. addStage snapshots the text length, query count and binder
 * count, and restores them when a stage reports failure. Expressions are rendered by the inner
 * translator, which walks the expression tree with a stack of contexts, computes non-simple
 * children into temporary path variables and collects literal values for a passing clause.
 */
package oracle.ml.agg;

import jakarta.json.JsonObject;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionStaticType;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoExpression.Quantifier;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.ml.agg.expr.MongoTrimStrOp;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonValue.OracleJsonType;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/*
 * Shared base for building SQL from aggregation pipeline stages: stage dispatch,
 * expression and bind handling, and the rendering of projections into
 * JSON_TRANSFORM clauses.
 */
public abstract class AbstractSQLStageBuilder {

  private static final String TAB = "  ";

  /**
   * Subquery names are this prefix followed by a number. appendBeginQueryName increments
   * queryCount before naming, so the first WITH entry is "Q1", the second "Q2", and
   * appendQueryNameAsId rebuilds the same name from a number.
   */
  protected static String WITHPREFIX = "Q";
  /**
   * Alias given to the referenced subquery in every from clause written by appendFromClause.
   */
  protected static String SUBQUERY_ALIAS = "q";
  /**
   * Default column names. appendId writes each one in double quotes, after checking that it
   * contains no NUL and no double quote.
   */
  protected static String JSON_COLUMN_NAME = "DATA";
  protected static String ID_COLUMN_NAME = "ID";
  protected static String RESID_COLUMN_NAME = "RESID";
  
  /**
   * One factory serves two purposes: it serializes values into binary JSON for inline hex
   * literals, and it is handed to the filter tree when that tree writes its own values.
   */
  protected static final OracleJsonFactory FACTORY 
      = new OracleJsonFactory(); 
  protected MongoSodaHandler handler;
  /**
   * The statement under construction. Every append helper writes here, and addStage truncates it
   * back to its saved length when a stage fails.
   */
  protected StringBuilder sql;
  /**
   * The same translator is reused for every expression. init resets its bind list and temporary
   * counter, so the passing clause for one block must be written before the next init.
   */
  private MongoExpressionSqlTranslator expressionTranslator;

  /**
   * Number of WITH subqueries opened so far. After appendBeginQuery it equals the number of the
   * subquery being written, which is why the default from clause reads queryCount-1, the subquery
   * before it.
   */
  protected int queryCount;

  /**
   * Binders in the same order as the "?" markers in sql. Each one receives the last position
   * already bound and returns the last position it bound.
   */
  protected List<StatementBinder> bindValues;

  /**
   * When false, values are inlined as hex-encoded binary JSON and no binders are added for them.
   * ID keys written by bindIdValues still always get "?" markers and binders.
   */
  protected final boolean allowBinds;

  /**
   * Holds the hasId argument of the most recent appendEndQuery call, that is, whether the subquery
   * just closed was marked as carrying an id column.
   */
  protected boolean prevHasId = false;

  /**
   * Binds are allowed by default, so values become "?" markers with binders.
   */
  public AbstractSQLStageBuilder(MongoSodaHandler handler) {
    this(handler, true);
  }
  
  /**
   * Every builder starts with an empty statement, no subqueries and no binders. The first
   * appendBeginQueryName call therefore writes the leading "with".
   */
  public AbstractSQLStageBuilder(MongoSodaHandler handler, boolean allowBinds) {
    queryCount = 0;
    bindValues = new ArrayList<StatementBinder>();
    sql = new StringBuilder();
    expressionTranslator = new MongoExpressionSqlTranslator();
    this.handler = handler;
    this.allowBinds = allowBinds;
  }

  /**
   * Returns the live builder rather than a copy, so text appended by a caller becomes part of the
   * statement and is also subject to addStage rollback.
   */
  public StringBuilder getBuilder() {
    return sql;
  }

  /**
   * Returns the live list; binders must be applied in list order, each receiving the index
   * returned by the previous one.
   */
  public List<StatementBinder> getBindValues() {
    return bindValues;
  }

  public int getQueryCount() {
    return queryCount;
  }
  
  /**
   * Subclasses turn the accumulated subqueries into the final statement.
   */
  public abstract MongoStageSQL build() throws MongoSodaException;

  public AddStageResult addStage(PipelineStage stage) throws MongoSodaException {
    return addStage(stage, false);
  }

  /**
   * Without an explicit reference, a stage reads from the subquery numbered queryCount, which is
   * the most recently opened one.
   */
  public AddStageResult addStage(PipelineStage stage, boolean isView) throws MongoSodaException {
    return addStage(stage, queryCount, isView);
  }

  /**
   * Only a returned failure triggers the rollback. An exception thrown by addStageInternal
   * propagates and leaves the text, count and binders as they are at that point.
   */
  public AddStageResult addStage(PipelineStage stage, int queryRef, boolean isView) throws MongoSodaException {
    int position = sql.length();
    int queryCount = this.queryCount;
    int bindValues = this.bindValues.size();

    AddStageResult result = addStageInternal(stage, queryRef, isView);
    // Rolling back all three values together keeps the "?" markers, the binders and the subquery
    // numbering consistent for the next stage.
    if (!result.success()) {
      sql.setLength(position);
      this.queryCount = queryCount;
      // Binders are removed from the tail until the saved size is reached. This works because a
      // stage only ever appends to the list.
      while (this.bindValues.size() > bindValues) {
        this.bindValues.remove(this.bindValues.size() - 1);
      }
    }
    return result;
  }

  /**
   * Success is one shared immutable instance, while each failure is a new object carrying its
   * reason.
   */
  protected AddStageResult success() {
    return SUCCESS;
  }
  
  protected AddStageResult failure(String reason) {
    return new AddStageResult(false, reason);
  }

  /**
   * Implementations append the SQL for the stage and return failure(reason) to have addStage
   * discard whatever they wrote.
   */
  protected abstract AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView) throws MongoSodaException;

  private static final AddStageResult SUCCESS = new AddStageResult(true, null);
  
  protected void appendHint(BsonValue hint) throws MongoSodaException {
    String hintStr = handler.getOracleHint(hint);
    if (hintStr == null) {
      return;
    }
    // Text containing a comment opener or closer is rejected, because it would end the hint block
    // early and the rest would be read as SQL.
    if (hintStr.indexOf("/*") >= 0 || hintStr.indexOf("*/") >= 0) {
      throw MongoSodaException.buildException(
          MongoMessage.RR_INVALID_AGG_HINT, hintStr);
    }
    sql.append(" /*+ ").append(hintStr).append(" */ ");
  }

  /**
   * The short form never applies the object input check and never forces a leading newline.
   */
  protected AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr) throws MongoSodaException {
    return appendExpression(expr, indent, isDocumentsExpr, false, false);
  }

  /**
   * Writes one expression as a SQL value. A literal becomes a json() constant or a bind, and a
   * bare path becomes json_query over the data column. Anything else becomes a json_transform that
   * computes the value and assigns it to '$'; with inputCheck it computes into $tmp and checks
   * that $tmp is an object before assigning it as the whole document.
   */
  protected AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr, boolean inputCheck, boolean forceNewline) throws MongoSodaException {
    AddStageResult result = success();
    switch (expr.getExpressionType()) {
      case LITERAL: {

        // forceNewline only matters for literals and paths. The default branch always starts on a
        // new line.
        if (forceNewline) {
          appendNewline(indent);
        }
        
        MongoLiteralOp op = (MongoLiteralOp) expr;
        BsonValue value = op.getValue();
        // null, true and false are written as json constants, so they never consume a bind
        // position.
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
            // Any other literal goes through appendBindVariable with the literal's static type,
            // which may inline integers and short ASCII strings as json_scalar constants instead
            // of binding them.
            appendBindVariable(value, op.returnType());
          }
        }
      } break;

      case PATH_EXPR: {
        if (forceNewline) {
          appendNewline(indent);
        }
        
        // "error on error null on empty" makes a missing path produce SQL null, while a path error
        // is raised.
        sql.append("json_query(");
        appendId(JSON_COLUMN_NAME);
        sql.append(", ");
        sql.append('\'');
        MongoPathExpr pathExpr = (MongoPathExpr) expr;
        // No context is passed here, so only $$ROOT and $$CURRENT resolve, both to '$'. Any other
        // variable raises RR_VAR_NOT_SUPPORTED.
        expressionTranslator.init(1);
        expressionTranslator.translatePathExpr(pathExpr, null);
        sql.append('\'');
        sql.append(" error on error null on empty)");
      } break;
      
      default: {
        appendNewline(indent);
        sql.append("json_transform(");
        appendNewline(indent + 1);

        // A documents expression starts from an empty object instead of the row's data column,
        // because there is no input document to transform.
        if (isDocumentsExpr) {
          sql.append("json{}");
        } else {
          appendId(JSON_COLUMN_NAME);
        }

        sql.append(",");
        appendNewline(indent + 1);

        // init must come before translation; it clears the previous expression's binds, which the
        // passing clause below would otherwise repeat.
        expressionTranslator.init(indent + 1);
        if (!inputCheck) {
          // Without the input check, appendJsonTransformSet receives no target path, which gives
          // '$'. The result therefore replaces the whole document through an assign.
          result = appendJsonTransformSet(expr, true);
        } else {
          // A simple expression fits in a single path string assigned to $tmp. For a non-simple
          // one the translator writes its own chain of set operations, which leaves the root
          // result in $tmp, the first name reserveTmpVar hands out after translateExpr resets the
          // counter.
          if (isSimpleExpression(expr)) {
            sql.append("set '$tmp'  = PATH \'");
            result = expressionTranslator.translateExpr(expr);
            sql.append("\'");
          } else {
            result = expressionTranslator.translateExpr(expr);
          }
          
          sql.append(",");
          appendNewline(indent + 1);
          // The check raises PSH_NON_OBJECT_INPUT when the computed value is not an object. Only
          // after the check passes is $tmp assigned as the whole document.
          sql.append("check '$tmp.type() == \"object\"'");
          sql.append(" else '");
          sql.append(MongoMessage.PSH_NON_OBJECT_INPUT.get(new Object[0]));
          sql.append("',");
          appendNewline(indent + 1);
          sql.append("assign '$'  = PATH '$tmp'");
        }
        // The passing clause follows all operations. Its names "b1", "b2", and so on match the
        // $b1, $b2 references that translateLiteral wrote into the path strings.
        appendPassingClause(expressionTranslator.getBindValues(), indent + 1);

        appendNewline(indent + 1);
        // type(strict) is written after the operations and the passing clause, just before the
        // closing parenthesis of json_transform.
        sql.append("type(strict)");
        appendNewline(indent);
        sql.append(')');
      } break;
    }
    return result;
  }

  /**
   * Maps the binary JSON value's type to the type text used in treat(... as json(...)). Both
   * boolean constants map to "scalar boolean", binary values split on whether they are flagged as
   * an id, and any unlisted type yields null.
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

  /**
   * Used for passing-clause entries, so each value keeps the bind type and static type recorded
   * when the translator met the literal.
   */
  protected void appendBindVariable(ExpressionBind exprBind) throws MongoSodaException {
    appendBindVariable(exprBind.bindValue, exprBind.bindType, exprBind.stype);
  }
  
  protected void appendBindVariable(BsonValue value) throws MongoSodaException {
    appendBindVariable(value, BindType.JSON, null);
  }

  private void appendBindVariable(BsonValue value, ExpressionStaticType stype) throws MongoSodaException {
    appendBindVariable(value, BindType.JSON, stype);
  }

  /**
   * Writes one value at the current position. Single-valued scalars with a known static type may
   * be written as constants. Otherwise the value is converted to binary JSON and written as "?"
   * with a binder, or as an inline hex literal when binds are off; JSON binds are wrapped in
   * treat(... as json(type)) where isTreatAvailable holds.
   */
  private void appendBindVariable(BsonValue value, BindType bindType, ExpressionStaticType stype) throws MongoSodaException {
    // Static inlining needs both a static type and a quantifier of exactly one. appendStaticValues
    // returns false when it cannot write the value, and then the normal bind path runs.
    if ((stype != null) && (stype.qty() == Quantifier.ONE) && appendStaticValues(value, stype)) {
      return;
    }

    // The conversion happens once, at append time. The binder below captures the converted value,
    // so later binding does not convert again.
    OracleJsonValue bind = convertBsonValueToOsonValue(value, handler);
    // SQL-typed binds are never wrapped in treat, because they may be bound as plain strings
    // rather than JSON.
    if (isTreatAvailable(handler) && (bindType != BindType.SQL)) {
      String type = getVariableType(bind);
      sql.append("treat(");
      // The wrapped value is either a "?" or the hex literal, so the type declaration is the same
      // in both modes.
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

    // A binder is added only when a "?" was written, which keeps the binder count equal to the
    // number of markers from this method.
    if (allowBinds) {
      bindValues.add(new StatementBinder() {
        @Override
        public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
          // index arrives as the last position already used, so it is incremented before binding
          // and then returned.
          index++;
          // Only a SQL-typed string is bound with setString. Every other value, including
          // SQL-typed non-strings, is bound as a JSON object.
          if ((bindType == BindType.SQL) && (bind.getOracleJsonType() == OracleJsonType.STRING)) {
            stmt.setString(index, ((OracleJsonString)bind).getString());
          } else {
            stmt.setObject(index, bind, OracleTypes.JSON);
          }
          return index;
        }
      });
    }
  }

  /**
   * Returns true only when it wrote a constant; false tells the caller to fall back to a bind. For
   * example, an INT32 of 5 becomes json_scalar(5 as int) and an INT64 of 7 becomes json_scalar(7
   * as long).
   */
  private boolean appendStaticValues(BsonValue value, ExpressionStaticType stype) throws MongoSodaException {
    switch (stype.item()) {
      case DECIMAL128: {
        Decimal128 dec = value.asDecimal128().getValue();
        // NaN and infinities are handled before the BigDecimal, which cannot represent them.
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

        // Reaching this point means the value is finite, so the BigDecimal conversion applies.
        BigDecimal bd = BsonJsonUtils.bigDecimal(dec);
        // Only values whose BigDecimal has scale zero are inlined, for example json_scalar(42 as
        // decimal). A value with digits after the decimal point falls back to a bind.
        if (bd.scale() != 0) {
          return false;
        }
        // toPlainString keeps exponent notation out of the SQL text.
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
      
      // With nullOnError set, non-ASCII text returns null instead of throwing. Such strings and
      // empty strings therefore fall back to a bind, and only ASCII text, with quotes doubled, is
      // inlined.
      case STRING: {
        String valStr = escapeSqlStringLiteral(value.asString().getValue(), true);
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

  /**
   * The index is the last parameter position already bound, and the return value is the last
   * position after this binder's own binds. A binder implements either form; the other reaches it.
   */
  public interface StatementBinder {
    /**
     * Each default forwards to the other, so an implementation must override at least one form.
     * Overriding neither makes the two defaults call each other without end.
     */
    default int bind(OraclePreparedStatement statement, int index, MongoSodaHandler handler)
      throws SQLException, MongoSodaException {
      return bind(statement, index);
    }

    /**
     * Callers that have no handler use this form, which passes null to the three-argument one.
     */
    default int bind(OraclePreparedStatement statement, int index) throws SQLException, MongoSodaException {
      return bind(statement, index, null);
    }
  }

  /**
   * The outcome of adding a stage or translating an expression. The reason is null on success.
   */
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

  /**
   * JSON binds are wrapped with treat where available and bound as JSON. SQL binds skip treat, and
   * string values of that kind are bound as plain strings.
   */
  enum BindType {
    SQL,
    JSON
  }

  /**
   * A literal collected by the translator while it wrote a $bN reference. It is written into the
   * passing clause at the same position N.
   */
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
   * Serializes the value to binary JSON bytes and hex-encodes them, so it can be embedded as
   * json(hextoraw('...')) when binds are not allowed.
   */
  protected String getOsonHex(OracleJsonValue bind) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(baos);
    gen.write(bind);
    gen.close();
    byte[] oson = baos.toByteArray();
    return ByteArray.rawToHex(oson);
  }

  /**
   * Takes the builder as a parameter but is only called here with the shared sql builder.
   */
  private void appendOsonValues(OracleJsonValue bind, StringBuilder sql) throws MongoSodaException {
    String hex = getOsonHex(bind);
    sql.append("json(hextoraw('").append(hex).append("'))");
  }

  /**
   * Writes one subquery that selects the expression's value as the new document. When
   * is23aiOrNewer holds, the input check is applied so that a non-object result raises an error.
   * When column is given, the subquery has two columns and that column is carried through by name.
   */
  protected AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage,
      int queryRef, String column) throws MongoSodaException {
    // The subquery's column list must match the select list: DATA alone, or DATA followed by the
    // carried column.
    if (column != null) {
      appendBeginQuery(JSON_COLUMN_NAME, column);
    } else {
      appendBeginQuery();
    }
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    // The check flag follows the server version. Before 23ai the expression's result is assigned
    // to the document without a type check.
    AddStageResult result = appendExpression(stage.getExpression(), 1, false, is23aiOrNewer(), false);
    if (column != null) {
      sql.append(", ");
      appendId(column);
    }
    appendFromClause(1, queryRef);
    appendEndQuery(true);
    return result;
  }

  /**
   * Writes one subquery that applies a projection with json_transform. Exclusion removes paths.
   * Inclusion computes expressions into temporaries, assigns them, then keeps the projected paths.
   * $set computes and assigns without keeping. Extra columnNames are carried through after the
   * document, and columnAliases name the subquery's columns.
   */
  protected AddStageResult addStageProject(MongoStageProject stage,
      int queryRef, String[] columnAliases, String[] columnNames) throws MongoSodaException {

    AddStageResult result = success();
    
    // An empty $set projection adds nothing to the query.
    if (stage.getMode() == MongoStageProject.ProjectionMode.SET && stage.getProjection().isEmpty()) {
      // Returning before appendBeginQuery adds no subquery and leaves queryCount unchanged, so the
      // next stage reads the same input as this one would have.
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
      // _id is removed first when requested, then every path marked in the projection is removed.
      case EXCLUDE:

        if (stage.removeKey()) {
          sql.append(", ");
          appendJsonTransformRemove("_id");
        }
        
        projectExclude(stage.getProjection(), new ArrayDeque<String>(2));
        break;

      // The first pass sets each computed field into $tmpP0, $tmpP1, and so on, and queues the
      // matching assigns. The assigns are written only after all sets, so every expression reads
      // the input document before any field is overwritten. The second pass writes a single keep
      // over all projected paths.
      case INCLUDE: {

        ArrayDeque<String> path = new ArrayDeque<String>(2);
        ArrayDeque<String> paths = new ArrayDeque<String>(2);

        // The shared bind list starts here and spans every expression of this projection, so their
        // $bN numbers do not collide in the single passing clause.
        expressionTranslator.init(2);
        result = projectIncludeExpressions(stage.getProjection(), path, paths);
        appendProjectTempVariables(paths);
        
        // The queued assigns are written even on failure; addStage discards the whole text in that
        // case anyway.
        if (!result.success()) {
          return result;
        }
        
        path.clear();
        // The keep list contains every projected leaf, both boolean includes and computed fields,
        // because a computed field would otherwise be dropped by keep.
        boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);

        if (stage.removeKey()) {
          sql.append(", ");
          appendJsonTransformRemove("_id");
        } else {
          // _id is added to the keep list. If no other path was kept, firstKeep is still true and
          // this call writes the keep keyword itself.
          addKeepPath(Collections.singleton("_id"), firstKeep);
        }

        appendPassingClause(expressionTranslator.getBindValues(), 2);
      } break;

      // $set writes no keep or remove, so fields not named in the projection stay as they are.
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
    
    // Carried columns follow the json_transform in the select list, in the same order as the
    // aliases in the WITH header.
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
  
  
  /**
   * Walks the projection depth first and adds one keep path per non-object leaf, threading the
   * "still first" flag so only the first leaf writes the keep keyword. For example, {a: 1, b: {c:
   * 1}} gives keep '$."a"', '$."b"."c"'.
   */
  private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == ExpressionType.OBJ_EXPR) {
        isFirst = (projectIncludeKeep((MongoObjectExpr) expr, path, isFirst)) && isFirst;
      } else {
        isFirst = addKeepPath(path, isFirst);
      }

      path.removeLast();
    }
    return isFirst;
  }
  
  /**
   * The first path writes ", keep" and then the path. Later paths write only a comma and the path
   * at deeper indent. The method returns false once anything has been written.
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
  
  /**
   * Skips plain boolean literals, which are include flags, unless they were written with $literal.
   * Every other leaf gets a temporary named from the number of assigns queued so far, so names run
   * $tmpP0, $tmpP1, and so on in document order, and nested objects are walked recursively.
   */
  private AddStageResult projectIncludeExpressions(
    MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths) {
    StringBuilder tmpSB = new StringBuilder();
    for (String key : projection.getKeys()) {
      path.addLast(key);

      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() != ExpressionType.LITERAL 
          || ! ((MongoLiteralOp)expr).getValue().isBoolean() 
          || ((MongoLiteralOp)expr).isDollarLiteral()) {
        if (expr.getExpressionType() == ExpressionType.OBJ_EXPR) {
          AddStageResult result = projectIncludeExpressions((MongoObjectExpr) expr, path, paths);
          if (!result.success()) {
            return result;
          }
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
          // When is23aiOrNewer holds and the value is not an array expression, ignore on empty is
          // added to both the set and its deferred assign, so an empty result skips both
          // operations.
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
  
  /**
   * Same two-phase scheme as the inclusion pass, except that every leaf is computed, including
   * boolean literals, since $set has no include flags.
   */
  private AddStageResult projectSetExpressions(
      MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths) throws MongoSodaException {
    Set<String> keys = projection.getKeys();
    StringBuilder tmpSB = new StringBuilder();

    for (String key : keys) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == ExpressionType.OBJ_EXPR) {
        AddStageResult result = projectSetExpressions((MongoObjectExpr) expr, path, paths);
        if (!result.success()) {
          return result;
        }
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
  
  /**
   * Drains the queue in insertion order, writing the assigns in the same order as their
   * temporaries were set.
   */
  private void appendProjectTempVariables(ArrayDeque<String> paths) {
    while (!paths.isEmpty()) {
      sql.append(",");
      appendNewline(2);
      sql.append(paths.pollFirst());
    }
  }
  
  /**
   * Leaves of an exclusion projection must be literals, and each becomes a remove of its full
   * path. Any other kind of expression throws IllegalStateException, so the projection must be
   * validated before it gets here.
   */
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
        throw new IllegalStateException();
      }
      path.removeLast();
    }
  }  
  
	/* ==========================================================================================================
	   JSON Transform set / assign
	   ========================================================================================================== */

	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign,
			String ...lhs) {
		AddStageResult result;
		
		if (isSimpleExpression(rhs))
		{
            sql.append((assign) ? "assign " : "set ");
            appendPathAsLiteral(lhs);
            sql.append(" = PATH '");
            result = expressionTranslator.translateExpr(rhs);
            sql.append("'");
		}
		else
		{
            result = expressionTranslator.translateExpr(rhs);
            // The comma separates the translator's last operation from the assign or set that
            // copies $tmp.
            sql.append(",");
            appendNewline(2);
            sql.append((assign) ? "assign " : "set ");
            
            appendPathAsLiteral(lhs);
            sql.append(" = PATH '$tmp'");
            
		}
		return result;
	}
	
	/**
	 * A temporary target takes precedence, so lhs is passed as null.
	 */
	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String tmpVar)
	{
		return appendJsonTransformSet(rhs, assign, null, tmpVar);
	}
	
	/**
	 * Quotes tmpVar directly when it is given; otherwise it writes lhs as a path literal.
	 */
	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign,
			Collection<String> lhs, String tmpVar) {
		AddStageResult result;
		
		if (isSimpleExpression(rhs))
		{
            sql.append((assign) ? "assign " : "set ");
            if (tmpVar != null)
            	sql.append("'").append(tmpVar).append("'");
            else
            	appendPathAsLiteral(lhs);
            sql.append(" = PATH '");
            result = expressionTranslator.translateExpr(rhs);
            // On 23ai and newer, a plain path expression is wrapped into an array
            if ((rhs.getExpressionType()==MongoExpression.ExpressionType.PATH_EXPR) && 
            		is23aiOrNewer())  
               sql.append(".arrayagg(\"wrap\")");   
            
            sql.append("'");
        } else {
        	result = expressionTranslator.translateExpr(rhs);
        	sql.append(",");
        	appendNewline(2);
        	sql.append((assign) ? "assign " : "set ");
        	if (tmpVar != null)
        		sql.append("'").append(tmpVar).append("'");
            else
            	appendPathAsLiteral(lhs);
        	sql.append(" = PATH '$tmp'");
        }
		return result;
	}

	/* ==========================================================================================================
	   JSON Transform remove
	   ========================================================================================================== */

	private void appendJsonTransformRemove(Collection<String> path) {
		sql.append("remove ");
	    appendPathAsLiteral(path);
	}

	private void appendJsonTransformRemove(String path) {
		sql.append("remove ");
	    appendPathAsLiteral(path);
	}

	
	/**
	 * Writes passing v1 as "b1", v2 as "b2", and so on in list order, numbering from 1 to match
	 * translateLiteral's $bN names. Each value still goes through appendBindVariable, so it may be
	 * inlined or bound, and binders are added in the order the markers appear. An empty or null
	 * list writes nothing.
	 */
	private void appendPassingClause(List<ExpressionBind> exprBindValues,
			int indent) throws MongoSodaException {
		
		if (exprBindValues == null || exprBindValues.isEmpty())
			return;
		
		appendNewline(indent);
		sql.append("passing ");

		for (int i=0; i<exprBindValues.size(); i++)
		{
			if (i > 0)
			{
				sql.append(",");
				appendNewline(indent+1);
			}

			appendBindVariable(exprBindValues.get(i));
			sql.append(" as \"b" + (i+1) + "\"");
		}
	}

	/**
	 * Appends char to provided SQL string builder as a safe escaped sql string literal.
	 *
	 * All characters are escaped in the format "\\uFFFF" (specifically using uppercase letters
	 * and including the leading 0's), as an escaped hex character. Code points outside the
	 * basic plane are written as their two UTF-16 surrogates.
	 *
	 * @param cp  the code point to append
	 * @param sql the string builder
	 */
	private static void appendEscapedChar(int cp, StringBuilder sql) {
		for (char c : Character.toChars(cp)) {
			// Hex digits are upper-cased and left-padded to four, so "22" becomes 0022 and "e9"
			// becomes 00E9.
			String hex = Integer.toHexString(c).toUpperCase();
			sql.append("\\u");
			for (int i = 0; i < 4 - hex.length(); i++)
				sql.append('0');
			sql.append(hex);
		}
	}


	/**
	 * Appends text to provided SQL string builder as a safe path identifier
	 * using quotes.
	 *
	 * The provided path is appended inside double quotes (i.e. <code>"</code>).
	 * Unsafe characters are rendered as an escaped hexadecimal character
	 * (see {@link #appendEscapedChar(int, StringBuilder)}).
	 *
	 * @param value the path to append
	 * @param sql the string builder
	 */
	public static void appendQuotedPathIdentifier(String value, StringBuilder sql) {
		sql.append('"');
		for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
			int cp = value.codePointAt(i);
			if (cp >= 31 && cp != '"' && cp != '\'' && cp != '\\' && cp != '`' && cp <= 127) {
				sql.appendCodePoint(cp);
			} else {
				appendEscapedChar(cp, sql);
			}
		}
		sql.append('"');
	}


	/**
	 * Appends text to provided SQL string builder as a safe path identifier
	 * using quotes.
	 *
	 * The provided path is appended inside double quotes (i.e. <code>"</code>).
	 * Unsafe characters are rendered as an escaped hexadecimal character
	 * (see {@link #appendEscapedChar(int, StringBuilder)}).
	 *
	 * @param value the path to append
	 */
	protected void appendQuotedPathIdentifier(String value) {
		 SQLStageBuilder.appendQuotedPathIdentifier(value, sql);
	}


	/**
	 * An empty path gives '$', the whole document. Each step is a quoted identifier, so steps a
	 * and b give '$."a"."b"'.
	 */
	protected void appendPathAsLiteral(String ...path) {
		sql.append("'");
		appendPathInLiteral(path);
		sql.append("'");
	}

	private void appendPathAsLiteral(Collection<String> path) {
		sql.append("'");
		appendPathInLiteral(path);
		sql.append("'");
	}

	/**
	 * Writes the path without the surrounding quotes, so callers can embed it inside a longer path
	 * string.
	 */
	protected void appendPathInLiteral(String ...path) {
		sql.append("$");
		for (String s : path) {
			sql.append(".");
			appendQuotedPathIdentifier(s);
		}
	}

	/**
	 * Same output as the varargs form, for a deque or another collection of steps.
	 */
	private void appendPathInLiteral(Collection<String> path) {
		sql.append("$");
		for (String s : path) {
			sql.append(".");
			appendQuotedPathIdentifier(s);
		}
	}
	
	/**
	 * Writes the path literal to the given string builder instead of the
	 * builder's own SQL string builder.
	 * @param path the path steps
	 * @param sb the string builder to append to
	 */
	protected static void getPathInLiteral(Collection<String> path, StringBuilder sb) {
		// Static, so it can fill a separate builder such as the deferred assign text in the
		// projection passes.
		sb.append("$");
		for (String s : path) {
			sb.append(".");
			appendQuotedPathIdentifier(s, sb);
		}
	}

	/* ==========================================================================================================
	   MongoExpression
	   ========================================================================================================== */

	/**
	 * Escapes user-provided strings that are embedded inside SQL string literals.
	 * <p>
	 * By SQL standard, the only character needing this form of escaping
	 * is the single-quote (<code>'</code>).  If a string contains just a
	 * single-quote, that character is replaced with an additional single-quote
	 * character.  If a string contains non-ASCII characters, it throws an
	 * error.
	 *
	 * @return a string safe for embedding inside a SQL string literal
	 */
	protected String escapeSqlStringLiteral(String userInput) throws MongoSodaException {
		return escapeSqlStringLiteral(userInput, false);
	}


	/**
	 * Escapes user-provided strings that are embedded inside SQL string literals.
	 * <p>
	 * By SQL standard, the only character needing this form of escaping
	 * is the single-quote (<code>'</code>).  If a string contains just a
	 * single-quote, that character is replaced with an additional single-quote
	 * character.  If a string contains non-ASCII characters, behavior depends
	 * on the <code>nullOnError</code> parameter.
	 *
	 *
	 * @param userInput the user-provided string
	 * @param nullOnError true to return null for strings containing non-ascii values;
	 *                    false to throw an exception
	 * @return a string safe for embedding inside a SQL string literal
	 */
	private String escapeSqlStringLiteral(String userInput, boolean nullOnError)
			throws MongoSodaException {

		// The copy is created only at the first quote. Input without quotes, including the empty
		// string, is returned as the same string object.
		StringBuilder result = null;
		int cp;
		for (int i = 0; i < userInput.length(); i += Character.charCount(cp)) {
			cp = userInput.codePointAt(i);
			if (cp == '\'') {
				if (result == null) {
					result = new StringBuilder(userInput.length() + 2);
					result.append(userInput, 0, i);
				}
				// The quote is appended here and again by the appendCodePoint below, which doubles it.
				// For example "it's" becomes "it''s".
				result.appendCodePoint(cp);
			} else if (cp > 127) {
				// Any code point above 127 ends the scan, either with null or with RR_NON_ASCII
				// naming the whole input.
				if (nullOnError)
					return null;
				else
					throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
			}
			if (result != null) {
				result.appendCodePoint(cp);
			}

		}
		return result != null ? result.toString() : userInput;
	}
	
	public static boolean isValidSqlQuotedIdentifier(String input) {
		//SQL quoted identifiers: Can't contain '\0' (0) or '"' (34).
		for (int i = 0; i < input.length(); i++) {
			int cp = input.codePointAt(i);
			if (cp == 0 || cp == 34)
				return false;
		}
		return true;
	}
	

    /**
     * Turns the identifier check into a stage result so the caller can report PSH_BAD_QUOT_ID.
     */
    AddStageResult validateSqlQuotedIdentifier(String input) {
        return isValidSqlQuotedIdentifier(input) ? success() : failure(MongoMessage.PSH_BAD_QUOT_ID.get());
    }

	/**
	 * True for any major version above 23 and for any 23 release except minor 2. For example, 23.2
	 * gives false, 23.4 gives true and 21.3 gives false.
	 */
	public boolean isTreatAvailable(MongoSodaHandler handler){
		
		int majorVersion = handler.getDbMajorVersion();
	    int minorVersion = handler.getDbMinorVersion();

		
		boolean supportsTreat = false;
		  
				
		if (majorVersion > 23 || (majorVersion == 23 && minorVersion != 2)) {
		    supportsTreat = true;
		   
		} 
		
		return (supportsTreat);
		
	}
	
	
	/**
	 * Exact complement of isTreatAvailable: true below major 23 and for 23 minor 2.
	 */
	public boolean isNotMaterializedColumn(MongoSodaHandler handler){
		
		int majorVersion = handler.getDbMajorVersion();
	    int minorVersion = handler.getDbMinorVersion();

		
		boolean isNotMatColumn = false;
		  
				
		if ((majorVersion < 23)||(majorVersion == 23 && minorVersion == 2)) {
			isNotMatColumn = true;
		   
		} 
		
		return (isNotMatColumn);
		
	}

    /**
     * True above major 23, or for 23 with minor 4 or higher. Many translations below switch their
     * output on this check.
     */
    public boolean is23aiOrNewer(){    
        int majorVersion = handler.getDbMajorVersion();
        int minorVersion = handler.getDbMinorVersion();
      
        return (majorVersion > 23 || 
                    (majorVersion == 23 && minorVersion >= 4));
      
    } 


    /**
     * Same form as is23aiOrNewer with a threshold of minor 8. The $toXxx and $convert translations
     * require it.
     */
    public boolean isMajor23Minor8OrNewer(){    
        int majorVersion = handler.getDbMajorVersion();
        int minorVersion = handler.getDbMinorVersion();
      
        return (majorVersion > 23 || 
                    (majorVersion == 23 && minorVersion >= 8));
      
    } 

	/**
	 * Converts the MongoDB BSON filter document to OSON, builds an AndORTree from it
	 * and appends the where and order by clauses to the SQL statement
     * 
     * @param bFilter The BsonDocument filter
     * @param indent the indent level
     * @param columnName The SQL column name
     * @return the AbstractSQLStageBuilder instance
     * @throws MongoSodaException 
	 */
   public  AbstractSQLStageBuilder appendWhereAndOrderBy(BsonDocument bFilter, int indent,
                                                         String columnName)    
      throws MongoSodaException 
    {
		// The handler converts the BSON filter into a document whose JSON object content feeds the
		// filter tree parser.
		OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);
		try 
		{
            // The tree is parsed in strict mode when the handler reports the collection as JSON23,
            // and in a different mode for duality-view collections.
            boolean strictMode = handler.isCollectionJson23();

            AndORTree tree = AndORTree.createTree(odoc.getContentAs(JsonObject.class), strictMode, handler.isCollectionDualityViewBased());

            tree.generateJsonExists();
            if ( tree.hasFilterSpec() ) {
	    	    appendNewline(indent);
	    	    sql.append("where ");
            

	    	
	    	    // Treat availability, allowBinds and the shared factory are passed along, so the
	    	    // tree writes its values the same way this class does.
	    	    tree.appendFilterSpec(sql, false, columnName, null,
	    			           isTreatAvailable(handler),
                               allowBinds, FACTORY); 

          
            }
            // ID keys always get their own binders, but the filter tree's values are bound only
            // when allowBinds is set. Binders run in list order, and the tree's "?"s come before
            // the keys' in the text, so its binder is added first.
            if(allowBinds) {
                // The tree binds its own values starting after the index it receives and returns
                // where it stopped, so it fits the StatementBinder chain.
                bindValues.add(new StatementBinder() {
                   @Override
                   public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
                        try {
                           return tree.bind(stmt, index, null);
                        } catch (NumberFormatException nfe) {
                            /* an invalid value (e.g. {$numberDecimal:"a34"}) is only detected
                               while binding; report it as an SQLException */
                                throw new SQLException(nfe.getMessage());
                        }
					}
                });
            }
            // The ID list comes after the tree's predicates in the text, matching the binder order
            // set up above.
            bindIdValues(tree, indent);
	    
	        // order by is written after the where clause and after the ID list, since both belong
	        // to the same query block.
	        if ( tree.hasOrderBy() ) {
	    	     appendNewline(indent);
	    	     sql.append("order by ");
	    	     tree.appendFilterSpecOrderBy(sql, columnName, null);
	        }
            
		} 
		catch (QueryException qe) 
		{
         	throw new MongoSodaException(qe);
		}
		catch (OracleException oe)
		{
			throw new MongoSodaException(oe);
		}
	    return this;
	    
	}
	
   /**
    * Adds "ID" in (?, ?, ...) with one string binder per key, joined to an existing filter with
    * "and" or opening the where clause. For example, keys k1 and k2 give "ID" in (?, ?) and two
    * binders that set positions index+1 and index+2.
    */
   protected void bindIdValues(AndORTree tree, int indent) {
        if(!tree.hasKeys())
            return;

        if(tree.hasFilterSpec()) {
            sql.append(" and ");
        } else {
            appendNewline(indent);
	        sql.append("where ");
        }

        appendId(ID_COLUMN_NAME);
        sql.append( " in (" );
        
        // first puts a comma before every marker but the first.
        boolean first = true;
		for( String key: tree.getKeys() ) {
            if(!first) {
                sql.append(", "); // comma separate each bind
            }
            sql.append("?");
            first = false;

			bindValues.add(new StatementBinder() {
				@Override
                public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
                    // The key is captured per loop iteration, so each binder sets its own key.
                    stmt.setString(++index, key);
                    return index;
                }
            });
        }

        sql.append(")");
    }
	
	/* ==========================================================================================================
	   Query blocks
	   ========================================================================================================== */

	protected void appendBeginQuery() {
	    appendBeginQuery(JSON_COLUMN_NAME);
	}


	protected void appendBeginQuery(String ...columns) {
		appendBeginQueryName(null, columns);
	}


	protected void appendBeginQueryName(String name, String ...columns) {
		// The first subquery opens the with clause and later ones are comma-separated, so a fresh
		// statement needs queryCount at zero.
		if (queryCount == 0)
			sql.append("with \n");
		else
			sql.append(", \n");
		sql.append('"');
		// The count is bumped before the name is written. For example, the first call with column
		// DATA writes with, then "Q1" ("DATA") as (.
		queryCount++;
		if (name == null)
			sql.append(WITHPREFIX).append(queryCount);
		else
			sql.append(name);
		sql.append("\"");
		sql.append(" (");
		for (int i=0; i<columns.length; i++) {
			if (i > 0)
				sql.append(", ");
			appendId(columns[i]);
		}
		sql.append(") as (");
	}

	protected void appendEndQuery(boolean newline) {
		appendEndQuery(newline, false);
	}

	protected void appendEndQuery(boolean newline, boolean hasId) {
		if (newline)
			sql.append("\n");
		sql.append(")");
		// prevHasId is overwritten at every close, so it describes only the latest subquery.
		prevHasId = hasId;
	}


	/**
	 * Selects the document column unchanged from the referenced subquery, with an optional hint.
	 */
	protected void appendSelectFrom(int indent, BsonValue hint, int queryRef)
			throws MongoSodaException {
		appendNewline(indent);
		sql.append("select ");
		appendHint(hint);
		appendId(JSON_COLUMN_NAME);
		appendFromClause(indent, queryRef);
	}


	protected void appendFromClause(int indent) {
		appendFromClause(indent, queryCount-1);
	}

	protected void appendFromClause(int indent, int query) {
		// An indent of zero keeps the from clause on the current line.
		if (indent > 0)
			appendNewline(indent);
		sql.append("from ");
		appendQueryNameAsId(query);
		sql.append(" ").append(SUBQUERY_ALIAS);
	}


	protected AddStageResult appendId(String identifier) {
		return appendId(identifier, sql);
	}


	protected AddStageResult appendId(String identifier, StringBuilder builder) {
		// When the identifier is rejected, nothing is appended and the failure result is returned.
		AddStageResult result = validateSqlQuotedIdentifier(identifier);
		if (result.success())
			builder.append("\"").append(identifier).append("\"");
		return result;
	}

	protected void appendQueryNameAsId(int id) {
		// Writes a subquery name by number; the from clause uses this to reach any earlier
		// subquery.
		sql.append("\"").append(WITHPREFIX).append(id).append("\"");
	}


	/**
	 * Names the subquery currently being written, whose number equals queryCount.
	 */
	protected void appendQueryNameAsId() {
		sql.append("\"").append(WITHPREFIX).append(queryCount).append("\"");
	}

	protected void appendNewline(int indent) {
		sql.append("\n");
		// Each indent level is two spaces.
		for (int i=0; i<indent; i++)
			sql.append("  ");
	}

	/**
	 * The shorter overloads default selfOnly to false and derive the predicate flag from the
	 * context, or false without one.
	 */
	private boolean isSimpleExpression(MongoExpression expr) {
		return isSimpleExpression(expr, false);
	}

	private boolean isSimpleExpression(MongoExpression expr, MongoExpressionSqlTranslator.TranslationContext ctx) {
		return isSimpleExpression(expr, false, ctx);
	}

	private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly) {
		return isSimpleExpression(expr, selfOnly, (MongoExpressionSqlTranslator.TranslationContext) null);
	}

	private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, MongoExpressionSqlTranslator.TranslationContext ctx) {
		return isSimpleExpression(expr, selfOnly,
				ctx != null ? ctx.isInPredicate : false);
	}

	/**
	 * An expression is simple when it and all its children can be written inline inside one
	 * SQL/JSON path string. The operators listed below need their own json_transform operations,
	 * such as set, case or nested path, so they are never simple. Inside a predicate, array and
	 * object constructors and $toString are not simple either.
	 */
	private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, boolean isInPredicate) {
		ExpressionType type = expr.getExpressionType();
		// Once inside a boolean or comparison operator, the predicate flag is passed down to every
		// descendant checked below.
		if (isInPredicate || MongoBooleanOp.isBooleanOp(type) || MongoCompOp.isCompOp(type))
			isInPredicate = true;

		// These operators are never simple
		if (   (   MongoArrayOp.isArrayOp(type)
		            //  =====================================================================================================
					// The array-operators that return actual arrays are not simple.
					// =====================================================================================================
		        && ( expr.getOpType() == ExpressionType.FILTER   //$filter returns array
		        || expr.getOpType() == ExpressionType.MAP  //$map returns array
		        || expr.getOpType() == ExpressionType.REVERSE_ARRAY  // $reverseArray
		        
		        || expr.getOpType() == ExpressionType.IS_ARRAY // $isArray
		        || expr.getOpType() == ExpressionType.INDEX_OF_ARRAY // $indexOfArray
		        || expr.getOpType() == ExpressionType.RANGE // $range
		        || expr.getOpType() == ExpressionType.FIRST // $first
		        || expr.getOpType() == ExpressionType.LAST // $last
		        || expr.getOpType() == ExpressionType.IN // $in
		        || expr.getOpType() == ExpressionType.SIZE // $size
		        || expr.getOpType() == ExpressionType.ZIP // $zip
		        || expr.getOpType() == ExpressionType.REDUCE // $reduce
		        || (is23aiOrNewer() && expr.getOpType() == ExpressionType.ARRAY_ELEM_AT)) ) // $arrayElemAt
			// =====================================================================================================
			||
			(   MongoConvertOp.isConvertOp(type)
			        && ( expr.getOpType() == ExpressionType.IS_NUMBER //$isNumber
			             || expr.getOpType() == ExpressionType.TYPE //$type
			             || expr.getOpType() == ExpressionType.CONVERT
			             || expr.getOpType() == ExpressionType.TO_BOOL
			             || expr.getOpType() == ExpressionType.TO_DATE
			             || expr.getOpType() == ExpressionType.TO_DECIMAL
			             || expr.getOpType() == ExpressionType.TO_DOUBLE
			             || expr.getOpType() == ExpressionType.TO_INT
			             || expr.getOpType() == ExpressionType.TO_LONG
			             || expr.getOpType() == ExpressionType.TO_OBJECT_ID
			             || expr.getOpType() == ExpressionType.TO_STRING ) )
			// =====================================================================================================
			||
			(   MongoCompOp.isCompOp(type)
			        && ( expr.getOpType() == ExpressionType.CMP ) )
			// =====================================================================================================
			||
			(   MongoStringOp.isStringOp(type)
			        && ( expr.getOpType() == ExpressionType.INDEX_OF_CP
							|| expr.getOpType() == ExpressionType.REPLACE_ONE
							|| expr.getOpType() == ExpressionType.BINARY_SIZE // $binarySize
							|| expr.getOpType() == ExpressionType.SPLIT ) ) //split
			// =====================================================================================================
			||
			(   MongoSetOp.isSetOp(type)
			        && ( expr.getOpType() == ExpressionType.SET_UNION
							|| expr.getOpType() == ExpressionType.SET_DIFFERENCE ) )
			// =====================================================================================================
			|| type == ExpressionType.IF_NULL
			|| MongoAccumulateOp.isAccumulatorOp(type)
			|| type == ExpressionType.LET
			|| MongoCondOp.isCondOp(type)
			|| MongoSwitchOp.isSwitchOp(type)
			|| type == ExpressionType.MERGE_OBJECTS //$mergeObjects
			|| type == ExpressionType.SORT_ARRAY //$sortArray
			|| type == ExpressionType.RAND
			// =====================================================================================================
            || (MongoDatePartsOp.isDatePartsOp(type) &&
            		(expr.getOpType() == ExpressionType.WEEK
						|| expr.getOpType() == ExpressionType.YEAR						
						|| expr.getOpType() == ExpressionType.SECOND
						|| expr.getOpType() == ExpressionType.MONTH
						|| expr.getOpType() == ExpressionType.MINUTE
						|| expr.getOpType() == ExpressionType.MILLISECOND
					
						|| expr.getOpType() == ExpressionType.ISO_WEEK_YEAR
						|| expr.getOpType() == ExpressionType.ISO_WEEK
						|| expr.getOpType() == ExpressionType.ISO_DAY_OF_WEEK
						|| expr.getOpType() == ExpressionType.HOUR
						|| expr.getOpType() == ExpressionType.DAY_OF_YEAR
						|| expr.getOpType() == ExpressionType.DAY_OF_WEEK
						|| expr.getOpType() == ExpressionType.DAY_OF_MONTH
						|| expr.getOpType() == ExpressionType.DATE_TO_PARTS
						|| expr.getOpType() == ExpressionType.DATE_TO_STRING
						|| expr.getOpType() == ExpressionType.DATE_FROM_STRING
						))
		// =====================================================================================================
		) {
			// $arrayElemAt only counts as non-simple when is23aiOrNewer holds, matching
			// translateArrayOp, which writes its own set operation only on those servers.
			return false;
		}
		// Array and object constructors write a separate set when they are in a predicate, so they
		// cannot be inlined there.
		if (isInPredicate && !isAllowedInPredicate(expr))
			return false;
		// selfOnly tests just this node. doPreVisit uses it to decide whether the node itself can
		// be wrapped in one set after its non-simple children are computed.
		if (!selfOnly)
			for (MongoExpression e : expr.getChildExpressions())
				if (e != null && !isSimpleExpression(e, false, isInPredicate))
					return false;
		return true;
	}


	private boolean isAllowedInPredicate(MongoExpression expr) {
		ExpressionType type = expr.getExpressionType();
		// These are the kinds that translateArrayExpr and translateObjectExpr, or the conversion
		// path, cannot write inline inside a predicate.
		if (   type == ExpressionType.ARRAY_EXPR
		        || type == ExpressionType.OBJ_EXPR
		        || (   MongoConvertOp.isConvertOp(type)
		                && expr.getOpType() == ExpressionType.TO_STRING)) {
			return false;
		}
		return true;
	}

    /**
     * Translate a Mongo expression into SQL.
     */
    private class MongoExpressionSqlTranslator {
        private List<ExpressionBind> exprBindValues; // the list of constant values for the bind vars
        private int topIndent; // indent level to start with
        private int tmpCount; // number of temporary val
        private Deque<TranslationContext> contextStack; // stack of translation contexts for the current expression

        private class TranslationContext { // state needed for translating an expression node
            private TranslationContext parent; // parent context
            private MongoExpression expr; // expression
            private int indent; // current level of indent to start a new line
            private String tmpVar; // variable to hold the result of this expression
            private Map<Integer, String> childTmpVars; // map associating child index to a temporary variable
                                                       // holding the child expression value
            private String reuseTmpVar; // name of a variable that can be used to hold the value
                                        // of the current expression, passed by the parent context
            private Map<String, String> exprVarsMap; // list of expression variables defined at this level
                                                     // (of the form name -> variable result)
            private BindType bindType; // JSON or SQL binds
            /**
             * Set for boolean and comparison operators and inherited by all their descendants. It
             * changes which expressions count as simple and makes array and object constructors
             * write their own set.
             */
            private boolean isInPredicate = false;

            /**
             * Whether all child expressions of the current expressions are "simple".<br/>
             * <br/>
             * A "simple" expression is one that can just be inlined in corresponding
             * SQL/JSON path expression code. Expressions that need to perform a JSON
             * query are "not simple".<br/>
             * <br/>
             * A default method translation always expects child exprs to be simple, and
             * thus will ignore everything that concerns non-simple children. Only custom
             * expr translations can handle non-simple child expressions.<br/>
             * <br/>
             * <i>Implementation note:</i> this method presently just checks whether a temp
             * var has been allocated for child expressions. This implementation relies on
             * the fact that every expression with any non-simple child will allocate their
             * own temp var.
             *
             * @return <tt>true</tt> if and only if all children are simple expressions
             */
            private boolean allChildrenSimple() {
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }

        /**
         * Called once per block that shares a passing clause. translateExpr resets only the
         * counter and the stack, so several expressions translated after one init number their
         * binds continuously.
         */
        private void init(int indent) {
            exprBindValues = new ArrayList<ExpressionBind>();
            contextStack = new ArrayDeque<TranslationContext>();
            topIndent = indent;
            tmpCount = 0;
        }

        private List<ExpressionBind> getBindValues() {
            return exprBindValues;
        }

        /**
         * A root context takes topIndent and JSON binds. A child inherits the parent's indent,
         * bind type, predicate flag and any variable the parent offered through reuseTmpVar.
         */
        private TranslationContext createNewContext(MongoExpression expr, TranslationContext parentCtx) {
            TranslationContext newCtx = new TranslationContext();
            newCtx.parent = parentCtx;
            newCtx.expr = expr;
            // Only the root tests its own type for the predicate flag, because a child also
            // inherits the flag from its parent.
            if (parentCtx == null) {
                newCtx.indent = topIndent;
                newCtx.bindType = BindType.JSON;
                if (MongoBooleanOp.isBooleanOp(expr.getExpressionType()) ||
                        MongoCompOp.isCompOp(expr.getExpressionType())) {
                    newCtx.isInPredicate = true;
                }
            } else {
                newCtx.indent = parentCtx.indent;
                // Reuse the tmp var offered by the parent context
                if (parentCtx.reuseTmpVar != null) {
                    // Offering the parent's variable lets a branch write its result straight into
                    // the parent's variable instead of a new one.
                    newCtx.tmpVar = parentCtx.reuseTmpVar;
                }
                // Propagate the bind type
                newCtx.bindType = parentCtx.bindType;
                if (parentCtx.isInPredicate || (MongoBooleanOp.isBooleanOp(expr.getExpressionType()) ||
                        (MongoCompOp.isCompOp(expr.getExpressionType())))) {
                    newCtx.isInPredicate = true;
                }
            }
            contextStack.addFirst(newCtx);
            return newCtx;
        }

        private TranslationContext getCurrentContext() {
            return contextStack.peekFirst();
        }

        private TranslationContext removeCurrentContext() {
            return contextStack.removeFirst();
        }

        /**
         * Non-local reservation: returns the context's existing variable if it already has one,
         * otherwise names and records one.
         */
        private String reserveTmpVar(TranslationContext ctx) {
            return reserveTmpVar(ctx, false);
        }

        /**
         * Names are $tmp, $tmp1, $tmp2, and so on from a counter shared by the whole expression.
         * For example, the first reservation yields $tmp and the second $tmp1. A local reservation
         * always makes a fresh name and does not record it on the context.
         */
        private String reserveTmpVar(TranslationContext ctx, boolean local) {
            if (!local && ctx.tmpVar != null) {
                return ctx.tmpVar;
            }

            // The first name has no number suffix, which appendJsonTransformSet and
            // appendExpression rely on when they read the root result from '$tmp'.
            String tmpVar = "$tmp";
            if (tmpCount > 0) {
                tmpVar += String.valueOf(tmpCount);
            }
            tmpCount++;
            if (!local) {
                ctx.tmpVar = tmpVar;
            }
            return tmpVar;
        }

        /**
         * Translate an expression to SQL. Add the translated expression to
         * the SQL text. The bound values (if any) will be in the order of the
         * bind markers.
         *
         * @param expr expression to translate
         */
        private AddStageResult translateExpr(MongoExpression expr) {
            // Starting with a fresh stack and counter makes each expression's temporaries begin
            // again at $tmp.
            try {
                contextStack = new ArrayDeque<TranslationContext>();
                tmpCount = 0;
                translateExprInternal(expr);
            } catch (Exception e) {
                // Any exception, including an unsupported operator, becomes a failure carrying its
                // message, so the stage can be rolled back.
                return failure(e.getMessage());
            }
            return success();
        }

        /**
         * Translate an expression to SQL
         *
         * @param expr expression to translate
         * @return created TranslationContext
         */
        private TranslationContext translateExprInternal(MongoExpression expr)
                throws MongoSodaException {
            // Pushes a context, lets doPreVisit compute the non-simple children into temporaries,
            // dispatches on the expression type, closes any path string the pre-visit opened, and
            // pops the context. The popped context is returned so the caller can read the variable
            // holding the result.
            TranslationContext parentCtx = getCurrentContext();
            TranslationContext ctx = createNewContext(expr, parentCtx);
            // The pre-visit must run before the dispatch, because the operator translations look
            // up child temporaries in ctx.childTmpVars.
            boolean postVisitRequired = doPreVisit(expr, ctx);

            // Translate the expression
            MongoExpression.ExpressionType type = expr.getExpressionType();
            switch (type) {
            case LITERAL:
                translateLiteral((MongoLiteralOp) expr, ctx);
                break;
            case PATH_EXPR:
                translatePathExpr((MongoPathExpr) expr, ctx);
                break;
            // numeric operators
            case ABS:
            case CEIL:
            case FLOOR:
            case EXP:
            case LN:
            case LOG10:
            case SIN:
            case COS:
            case TAN:
            case ASIN:
            case ACOS:
            case ATAN:
            case SINH:
            case COSH:
            case TANH:
            case DEGREES_TO_RADIANS:
            case RADIANS_TO_DEGREES:
            case SQRT:
                translateNumeric1Op((MongoNumeric1Op) expr, ctx);
                break;
            case ADD:
            case DIVIDE:
            case MULTIPLY:
            case SUBTRACT:
            case MOD:
            case POW:
            case ATAN2:
            case ROUND:
            case TRUNC:
            case LOG:
                translateNumericOp((MongoNumericOp) expr, ctx);
                break;
            case AVG:
            case MAX:
            case MIN:
            case STD_DEV_POP:
            case STD_DEV_SAMP:
            case SUM:
                translateAccumulateOp((MongoAccumulateOp) expr, ctx);
                break;
            // array operator
            case ARRAY_EXPR:
                translateArrayExpr((MongoArrayExpr) expr, ctx);
                break;
            case ARRAY_ELEM_AT:
            case ARRAY_TO_OBJECT:
            case CONCAT_ARRAYS:
            case FILTER:
            case IN:
            case INDEX_OF_ARRAY:
            case IS_ARRAY:
            case MAP:
            case RANGE:
            case REDUCE:
            case REVERSE_ARRAY:
            case SIZE:
            case SLICE:
            case ZIP:
            case FIRST:
            case FIRST_N:
            case LAST:
            case LAST_N:
                translateArrayOp((MongoArrayOp) expr, ctx);
                break;
            // random operator
            case RAND:
                translateRandOp((MongoRandOp) expr, ctx);
                break;
            // boolean operators
            case AND:
            case OR:
            case NOT:
                translateBooleanOp((MongoBooleanOp) expr, ctx);
                break;
            case CMP:
            case EQ:
            case NE:
            case GT:
            case GTE:
            case LT:
            case LTE:
                translateCompOp((MongoCompOp) expr, ctx);
                break;
            case COND:
                translateCondOp((MongoCondOp) expr, ctx);
                break;
            case SWITCH:
                translateSwitchOp((MongoSwitchOp) expr, ctx);
                break;
            case IF_NULL:
                translateIfNullOp((MongoIfNullOp) expr, ctx);
                break;
            case LET:
                translateLetOp((MongoLetOp) expr, ctx);
                break;
            // conversion operators
            case IS_NUMBER:
            case TO_BOOL:
            case TO_DATE:
            case TO_DECIMAL:
            case TO_DOUBLE:
            case TO_INT:
            case TO_LONG:
            case TO_OBJECT_ID:
            case TO_STRING:
            case TYPE:
            case CONVERT:
                translateConvertOp((MongoConvertOp) expr, ctx);
                break;
            // date operators
            case DATE_FROM_STRING:
            case DATE_TO_PARTS:
            case DAY_OF_MONTH:
            case DAY_OF_WEEK:
            case DAY_OF_YEAR:
            case HOUR:
            case ISO_DAY_OF_WEEK:
            case ISO_WEEK_YEAR:
            case ISO_WEEK:
            case MILLISECOND:
            case MINUTE:
            case MONTH:
            case SECOND:
            case WEEK:
            case YEAR:
            case DATE_TO_STRING:
                translateDatePartsOp((MongoDatePartsOp) expr, ctx);
                break;
            // object operator
            case OBJ_EXPR:
                translateObjectExpr((MongoObjectExpr) expr, ctx);
                break;
            case MERGE_OBJECTS:
                translateMergeObj((MongoMergeObjectOp) expr, ctx);
                break;
            case OBJECT_TO_ARRAY:
                translateObjectToArrayOp((MongoObjectToArrayOp) expr, ctx);
                break;
            // set operator
            case SET_INTERSECTION:
            case SET_UNION:
            case SET_DIFFERENCE:
                translateSetOp((MongoSetOp) expr, ctx);
                break;
            case CONCAT:
            case INDEX_OF_CP:
            case STRCASECMP:
            case SUBSTR_CP:
            case TO_LOWER:
            case TO_UPPER:
            case REPLACE_ONE:
            case BINARY_SIZE:
            case SPLIT:
                translateStringOp((MongoStringOp) expr, ctx);
                break;
            case TRIM:
            case LTRIM:
            case RTRIM:
                translateTrimStringOp((MongoTrimStrOp) expr, ctx);
                break;
            case SORT_ARRAY:
                translateSortArrayOp((MongoSortArrayOp) expr, ctx);
                break;
            default:
                // An unsupported type fails here, after the pre-visit may already have written
                // child operations; the stage rollback discards them.
                throw exprNotSupported(expr);
            }

            // doPostVisit only adds the closing quote for a path string opened by doPreVisit.
            if (postVisitRequired) {
                doPostVisit();
            }
            // Popping the context here keeps the stack's top equal to the parent for the caller's
            // next child.
            return removeCurrentContext();
        }

        /**
         * Exception for not supported expressions
         *
         * @return MongoSodaException with message PSH_OP_NOT_SUPPORT or
         *           PSH_EXPR_NOT_SUPPORT
         */
        private MongoSodaException exprNotSupported(MongoExpression expr)
                throws MongoSodaException {
            if (expr.getOp() != null) {
                return new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(new Object[]{expr.getOp()}));
            } else {
                return new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(new Object[]{expr.getExpressionType()}));
            }
        }

        /**
         * Append the translation for a $let operator
         *
         * @param letOp the let operator
         * @param ctx TranslationContext
         * @throws MongoSodaException
         */
        private void translateLetOp(MongoLetOp letOp, TranslationContext ctx)
                throws MongoSodaException {

            MongoExpression[] children = letOp.getChildExpressions();
            String[] vars = letOp.getVarNames();

            // Start comment
            beginOpComment("$let", false, true, ctx.indent);

            // The $let result goes into the context's own variable, reserved before the
            // definitions so it gets the lower name.
            String tmpVar = reserveTmpVar(ctx);

            // Each definition is computed into its own fresh temporary. The names are registered
            // only after all definitions, so one definition cannot refer to a sibling of the same
            // $let.
            List<String> localTmpVars = new ArrayList<>();
            // Generate local temporary names, set vars in JSON in child order
            for (int i = 0; i < vars.length; i++) {
                // Create a new tmp var for each variable
                String localTmpVar = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                localTmpVars.add(localTmpVar);
            }

            // Associate JSON var to the temporary variables holding the values
            for (int i = 0; i < vars.length; i++) {
                // Names are registered on this context, so only the 'in' expression and its
                // descendants find them through lookupExprVar.
                addExprVar(vars[i], localTmpVars.get(i), ctx);
            }

            // Write the output of the $let operator
            String inTmpVar = appendChildAsNewTmpVar(children[children.length - 1], children.length - 1, ctx, false, true);
            // Copies the 'in' result into the $let's variable so the parent sees the value under
            // its usual name.
            sql.append("set '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");

            // End comment
            endOpComment("$let", true, false, ctx.indent);
        }

        /**
         * Append the translation of a literal expression
         *
         * @param literalOp the literal operator
         * @param ctx TranslationContext
         */
        private void translateLiteral(MongoLiteralOp literalOp, TranslationContext ctx) {
            // null is written inline. Any other value becomes $b1, $b2, and so on, numbered by
            // position in the shared bind list, and later appears in the passing clause as "b1",
            // "b2".
            BsonValue value = literalOp.getValue();
            if (value.isNull()) { // null literal
                sql.append("null");
            } else {
                // Create the bind variable and record its value
                exprBindValues.add(new ExpressionBind(value, ctx.bindType, literalOp.returnType()));
                sql.append("$b" + exprBindValues.size());
            }
        }

        /**
         * Translate the following mongo paths
         * -  $$ROOT$path[.path]
         * -  $$CURRENT$path[.path]
         * -  $a.b.c OR $$var.a.b.c
         *
         * @param pathExpr the path expression
         * @param ctx TranslationContext
         * @throws MongoSodaException
         */
        private void translatePathExpr(MongoPathExpr pathExpr, TranslationContext ctx)
                throws MongoSodaException {
            // Each step is appended as a quoted identifier after the base, so root steps a and b
            // give $."a"."b".
            String[] steps = pathExpr.getSteps();

            // The base is '$' for ROOT. CURRENT is '$' unless an enclosing context rebound it. Any
            // other name must have been registered by $let, $map, $filter or $reduce on this
            // context or an ancestor.
            String var = pathExpr.getVariable();
            switch(var) {
            case "ROOT":
                sql.append("$");
                break;
            case "CURRENT":
                // CURRENT falls back to the document root when no enclosing context defines it.
                String current = lookupExprVar("CURRENT", ctx);
                if (current != null) {
                    sql.append(current);
                } else {
                    sql.append("$");
                }
                break;
            default:
                String varValue = lookupExprVar(var, ctx);
                if (varValue == null) {
                    throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get(new Object[]{"$$" + var}));
                }
                sql.append(varValue);
                break;
            }

            for (int i = 0; i < steps.length; i++) {
                sql.append(".");
                appendQuotedPathIdentifier(steps[i]);
            }
        }

        /**
         * Translate an aggregation operator over an array path
         *  avg(), max(), min() or sum()([*]):
         *  'field_or_expression[*][.avg() | .max() |  ?(@ != null).min() | .sum()]'
         *  If the accumulator = $sum, check if the expression is null.
         *  If the data is empty, return initial value. (i.e  $sum:1 -> 0)
         *
         * @param accumulateOp
         * @param ctx TranslationContext
         * @throws MongoSodaException
         */
        private void translateAccumulateOp(MongoAccumulateOp accumulateOp,
                TranslationContext ctx) throws MongoSodaException {

            // Computes the accumulator over all elements of the child, selected with [*], into the
            // context's variable. For example, $sum over a path a gives set '$tmp' = PATH
            // '$."a"[*].sum()', then a case that sets $tmp to 0 when it is null.
            MongoExpression[] children = accumulateOp.getChildExpressions();
            MongoStageGroup.MongoAccumulator accumulator = accumulateOp.getAccumulator();
            // The variable is reserved before the null-literal test, so both outcomes write the
            // same variable.
            String tmpVar = reserveTmpVar(ctx);

            // Handle null literal.
            if (children[0].getExpressionType() == MongoExpression.ExpressionType.LITERAL &&
                ((MongoLiteralOp)children[0]).getValue().isNull()) {

                // A null literal input skips evaluation entirely: $sum yields 0 and the other
                // accumulators yield null.
                sql.append("set '").append(tmpVar).append("' = PATH '");
                sql.append(accumulator == MongoStageGroup.MongoAccumulator.$sum ? "0'" : "null'");
                return;
            }

            // forceTmpVar opens set 'var' = PATH '...child and leaves the quote open, so the [*]
            // and method call below extend the same path string.
            visitChild(children[0], 0, ctx, false, true);
            sql.append("[*]");
            switch (accumulator) {
            case $avg:
                sql.append(".avg()'");
                break;
            case $max:
                sql.append(".max()'");
                break;
            case $min:
                // Filter out the null values before taking the minimum
                sql.append("?(@ != null).min()'");
                break;
            case $sum:
                sql.append(".sum()'");

                // If json result is null, set zero value.
                sql.append(", ")
                   .append(" case when '").append(tmpVar).append(" == null'")
                   .append(" then (set '").append(tmpVar).append("' = 0) end");
                break;
            default:
                throw exprNotSupported(accumulateOp);
            }
        }

        /**
         * Append the translation of an array expr
         * newArray(#1, ..., #N)
         *
         * @param arrayExpr
         * @param ctx TranslationContext
         * @throws MongoSodaException
         */
        private void translateArrayExpr(MongoArrayExpr arrayExpr, TranslationContext ctx)
                throws MongoSodaException {

            // Get all the values: $b1, $b2, etc
            MongoExpression[] values = arrayExpr.getChildExpressions();

            // Add Path if in a predicate
            if (ctx.isInPredicate) {
                // Inside a predicate the constructor cannot stay inline, so it becomes its own set
                // into the context variable, and the closing quote follows the parenthesis.
                String tmpVar = reserveTmpVar(ctx);
                sql.append("set '").append(tmpVar).append("' = PATH '");
            }
            // For example, [1, $a] gives newArray($b1,$."a") when the path's base is the root.
            sql.append("newArray(");
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sql.append(",");
                }
                visitChild(values[i],i,ctx);
            }
            // Append the closing "'" to the json path
            sql.append(ctx.isInPredicate ? ")'" : ")");
        }

        /**
         * Translate object expression: newObject("key1", value1, ..., "keyN", valueN)
         *
         * @param objExpr object expression mapping key fields to child expressions
         * @param ctx TranslationContext
         * @throws MongoSodaException
         */
        private void translateObjectExpr(MongoObjectExpr objExpr, TranslationContext ctx)
                throws MongoSodaException {

            // i counts entries so commas go between them and each value is visited under its own
            // child index.
            int i = 0;

            // Add Path if in a predicate
            if (ctx.isInPredicate) {
                // As with arrays, a predicate forces the constructor into its own set because it
                // is not simple there.
                String tmpVar = reserveTmpVar(ctx);
                sql.append("set '").append(tmpVar).append("' = PATH '");
            }
            sql.append("newObject(");
            for (Map.Entry<String, MongoExpression> entry : objExpr.getEntries()) {
                if (i > 0) {
                    sql.append(",");
                }
                // Keys are quoted identifiers, so {a: 1} gives newObject("a", $b1).
                appendQuotedPathIdentifier(entry.getKey());
                sql.append(", ");

                visitChild(entry.getValue(), i, ctx);
                i++;
            }

            // Append the closing "'" to the json path
            sql.append(ctx.isInPredicate ? ")'" : ")");
        }

        /**
         * Translate $objectToArray expression to a list of keys and values of the object,
         * with the key as k and the value as v:
         * keyValues(#1, "k", "v")
         *
         * @param objToArrayExpr ObjectToArrayOp to translate
         * @param ctx TranslationContext
         * @throws MongoSodaException
         */
        private void translateObjectToArrayOp(MongoObjectToArrayOp objToArrayExpr,
                TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = objToArrayExpr.getChildExpressions();

            // Each entry of the input object becomes an object with its key under k and its value
            // under v.
            sql.append("keyValues(");
            visitChild(children[0], 0, ctx);
            sql.append(", \"k\", \"v\")");
        }

        /**
         * Part of date part operator handling:
         * set the input date, optionally check if it is null, check that it is one of
         * {null, date, timestamp, timestamp with tz, binary}, convert it to an object
         * and set the requested field of that object to the result variable
         */
        private void datePartOpSql(TranslationContext ctx, MongoExpression dateExpr, MongoExpression timeZoneExpr, String dateToObjectOption, String dateToObjField,
                String errorName, boolean checkForNull) throws MongoSodaException {
            // The result uses the context's variable. The input and its object form are local
            // temporaries, so nested date operators get distinct names.
            String result = reserveTmpVar(ctx);
            String inputDate = reserveTmpVar(ctx, true);
            String dateToObjResult = reserveTmpVar(ctx, true);

            sql.append("set '").append(inputDate).append("' = PATH '");
            visitChild(dateExpr, 0, ctx);
            sql.append("',");
            appendNewline(ctx.indent);
            // Only $hour, $minute, $second and $millisecond pass true. A null or missing input
            // then sets the result to null, and the extraction runs in the else branch, closed by
            // ") end".
            if (checkForNull) {
                sql.append("case when '").append(inputDate).append(" == null || !exists(")
                    .append(inputDate).append(".asis())'");
                appendNewline(ctx.indent);
                sql.append("then ( set '").append(result).append("' = PATH 'null' )");
                appendNewline(ctx.indent);
                sql.append("else (");
                appendNewline(ctx.indent);
            }

            // Check that the input date is a valid binary, date or timestamp expression
            appendDateInputCheck(ctx, inputDate, errorName);

            // Get the parts from the date "dateToObjectOption" and assign the given
            // dateToObjField value (i.e  year, minute, day, etc.) to the result variable
            setDateToObject(ctx, timeZoneExpr, dateToObjResult, inputDate, dateToObjectOption);
            appendNewline(ctx.indent);
            // With the null check, a missing field in the object form reads as 0 through nvl.
            sql.append("set '").append(result).append("' = PATH '");
            if (checkForNull) {
                sql.append("nvl(").append(dateToObjResult).append(".").append(dateToObjField)
                    .append(" ,0)");
            } else {
                sql.append(dateToObjResult)
                    .append(".").append(dateToObjField);
            }
            sql.append("'");
            appendNewline(ctx.indent);
            if (checkForNull) {
                sql.append(") end");
            }
         }

        /**
         * Append the statement to check if date operators inputs are in supported types
         * { binary, date, timestamp, timestamp with time zone, null }
         * // check '$tmp1.type() in ("null", "date", "timestamp", "timestamp with time zone", "binary")'
         *
         * @param ctx
         * @param inputTmpVar
         * @param opr
         * @throws MongoSodaException
         */
        private void appendDateInputCheck(TranslationContext ctx, String inputTmpVar, String opr)
                throws MongoSodaException {
            // The check raises PSH_OP_NON_DATE_INPUT, naming the operator, when the input's type
            // is outside the five listed types. The trailing comma lets the next operation follow.
            sql.append("check '").append(inputTmpVar)
                .append(".type() in (\"null\", \"date\", \"timestamp\", \"timestamp with time zone\", \"binary\")'")
                .append("  else '");
            sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get(new Object[]{"$" + opr}));
            sql.append("',");
            appendNewline(ctx.indent);
        }

    /**
     * With a time zone, the converted date is passed through setTimeZone first. The option, when
     * given, is a quoted string choosing the object form and is added as dateToObject's second
     * argument.
     */
    private void setDateToObject(TranslationContext ctx, MongoExpression timeZoneExpr, String localTmpVar, String inputTmpVar, String dateToObjectOption) throws MongoSodaException {
      if (timeZoneExpr == null) {
        sql.append("set '").append(localTmpVar).append("' = PATH 'dateToObject(");
        appendToDateTime(inputTmpVar);
      } else {
        sql.append("set '").append(localTmpVar).append("' = PATH 'dateToObject(setTimeZone(");
        appendToDateTime(inputTmpVar);
        sql.append(", "); visitChild(timeZoneExpr, 2, ctx); sql.append(")");
      }
      if (dateToObjectOption != null)
        sql.append(", ").append(dateToObjectOption);
      sql.append(")',");
    }

    /**
     * Child slots are fixed: 0 is the date, 1 the format, 2 the time zone and 3 onNull, and absent
     * slots are null. The single-field operators share datePartOpSql, which reads one field of the
     * object form; for example, $dayOfWeek reads "weekday + 1" from the week form.
     */
    private void translateDatePartsOp(MongoDatePartsOp datePartsOp, final TranslationContext ctx) throws MongoSodaException {
      MongoExpression.ExpressionType opType = datePartsOp.getOpType();
      final MongoExpression dateExpr = datePartsOp.getChildExpressions()[0];
      MongoExpression formatExpr = datePartsOp.getChildExpressions()[1];
      MongoExpression timeZoneExpr = datePartsOp.getChildExpressions()[2];
      MongoExpression onNullExpr = datePartsOp.getChildExpressions()[3];

      switch(opType) {
        case DAY_OF_MONTH:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "day", "dayOfMonth", false);
          break;
        case DAY_OF_WEEK:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "weekday + 1", "dayOfWeek", false);
          break;
        case DAY_OF_YEAR:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "dayOfYear", "dayOfYear", false);
          break;
        case HOUR:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "hour", "hour", true);
          break;
        case ISO_DAY_OF_WEEK:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoDayOfWeek", "isoDayOfWeek", false);
          break;
        case ISO_WEEK_YEAR:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeekYear", "isoWeekYear", false);
          break;
        case ISO_WEEK:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeek", "isoWeek", false);
          break;
        case MILLISECOND:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"millis\"", "millisecond", "millisecond", true);
          break;
        case MINUTE:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "minute", "minute", true);
          break;
        case MONTH:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "month", "month", false);
          break;
        case SECOND:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "second", "second", true);
          break;
        case WEEK:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "week", "week", false);
          break;
        case YEAR:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "year", "year", false);
          break;
        case DATE_TO_PARTS: {
          // The result uses the context's variable, while the input and the zoned date use local
          // temporaries.
          final String tmpVar = reserveTmpVar(ctx);
          final String inputTmpVar = reserveTmpVar(ctx, true);
          final String localTmpVar = reserveTmpVar(ctx, true);
          int childIdx = 0;
          sql.append("set '").append(inputTmpVar).append("' = PATH '");
          visitChild(dateExpr, childIdx, ctx);
          sql.append("',");
          appendNewline(ctx.indent);
          appendDateInputCheck(ctx, inputTmpVar, "dateToParts");
          if (timeZoneExpr != null) {
            sql.append("set '").append(localTmpVar).append("' = PATH 'setTimeZone(toDateTime(");
            sql.append(inputTmpVar).append("), "); childIdx = 2;
            visitChild(timeZoneExpr, childIdx, ctx);
            sql.append(")',");
            appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = PATH '");
            sql.append("dateToObject(").append(localTmpVar);
          } else {
            appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = PATH '");
            sql.append("dateToObject(toDateTime(").append(inputTmpVar).append(")");
          }
          // The operator's iso8601 flag selects the iso_ms object form instead of millis.
          if (datePartsOp.getiso8601())
            sql.append(", \"iso_ms\" ");
          else
            sql.append(", \"millis\" ");
          sql.append(")'");

        }
        break;
        // The date string is parsed, with the format if given. An onNull value replaces a null or
        // missing result. A time zone is applied afterwards with addTimeZone, inside the else
        // branch when onNull is present.
        case DATE_FROM_STRING: {
          String parsedDate = reserveTmpVar(ctx);
          int childIdx = 0;
          sql.append("set '").append(parsedDate).append("' = PATH 'parseDate(");
          visitChild(dateExpr, childIdx, ctx);
          if (formatExpr != null) {
            sql.append(", ");
            childIdx = 1;
            visitChild(formatExpr, childIdx, ctx);
          }
          sql.append(")'");
          if (onNullExpr != null) {
            sql.append(",");
            appendNewline(ctx.indent);
            sql.append("case when '").append(parsedDate).append(" == null || !exists(").append(parsedDate).append(".asis())'");
            appendNewline(ctx.indent);
            sql.append("then ( set '").append(parsedDate).append("' = PATH '");
            childIdx = 3;
            visitChild(onNullExpr, childIdx, ctx);
            sql.append("')");
            appendNewline(ctx.indent);
            sql.append("else ( ");
          }
          if (timeZoneExpr != null) {
            // Without onNull, the time zone set follows the parse directly and needs a separating
            // comma. With onNull, it is the first operation inside else (.
            if (onNullExpr == null) {
              sql.append(",");
            }
            appendNewline(ctx.indent);
            sql.append("set '").append(parsedDate).append("' = PATH 'addTimeZone(").append(parsedDate).append(", ");
            childIdx = 2;
            visitChild(timeZoneExpr, childIdx, ctx);
            sql.append(")'");
          }
          if (onNullExpr != null) {
            sql.append(") end");
          }
        }
        break;
        // The input date is copied and checked, optionally guarded by onNull, converted with
        // toDateTime, optionally zoned, and then formatted into the result variable.
        case DATE_TO_STRING: {
          String serializedDateVar = reserveTmpVar(ctx);
          String inputDateVar = reserveTmpVar(ctx, true);
          String formatVar = reserveTmpVar(ctx, true);

          sql.append("set '").append(inputDateVar).append("' = PATH '");
          visitChild(dateExpr, 0, ctx);
          sql.append("',");
          appendNewline(ctx.indent);
          if (onNullExpr != null) {
            sql.append("case when '").append(inputDateVar).append(" == null || !exists(").append(inputDateVar).append(".asis())'");
            appendNewline(ctx.indent);
            sql.append("then ( set '").append(serializedDateVar).append("' = PATH '");
            visitChild(onNullExpr, 3, ctx);
            sql.append("')");
            appendNewline(ctx.indent);
            sql.append("else (");
            appendNewline(ctx.indent);
          }
          appendDateInputCheck(ctx, inputDateVar, "dateToString");
          if (formatExpr != null) {
            sql.append("set '").append(formatVar).append("' = PATH '");
            visitChild(formatExpr, 1, ctx);
            sql.append("',");
            appendNewline(ctx.indent);
          }
          // The input variable is overwritten with its toDateTime form, so the zone and format
          // steps work on a date-time value.
          sql.append("set '").append(inputDateVar).append("' = PATH 'toDateTime(").append(inputDateVar).append(")', ");
          if (timeZoneExpr != null) {
            appendNewline(ctx.indent);
            sql.append("set '").append(inputDateVar).append("' = PATH 'setTimeZone(").append(inputDateVar).append(", ");
            visitChild(timeZoneExpr, 2, ctx);
            sql.append(")',");
          }
          appendNewline(ctx.indent);
          sql.append("set '").append(serializedDateVar).append("' = PATH 'formatDate(");
          sql.append(inputDateVar);
          if (formatExpr != null)
            sql.append(", ").append(formatVar);
          sql.append(")' ");
          if (formatExpr != null) {
            sql.append(",");
            appendNewline(ctx.indent);
            // weekday tokens are shifted by one
            sql.append("case when '").append(formatVar).append("==\"%w\" || ").append(formatVar).append("==\"%u\"'");
            appendNewline(ctx.indent);
            sql.append("then (");
            sql.append("set '").append(serializedDateVar).append("' = PATH 'string(toInteger(");
            sql.append(serializedDateVar).append(")+1)')");
             appendNewline(ctx.indent);
            sql.append("else () end");
          }
          if (onNullExpr != null) {
            appendNewline(ctx.indent);
            sql.append(") end");
          }
          break;
        }
        default:
          throw exprNotSupported(datePartsOp);
      }
    }

    /**
     * The arguments are written in order into coalesce, so the first non-null one becomes the
     * result.
     */
    private void translateIfNullOp(MongoIfNullOp ifNullOp, final TranslationContext ctx) throws MongoSodaException
    {
      MongoExpression[] children = ifNullOp.getChildExpressions();
      String tmpVar = reserveTmpVar(ctx);

      sql.append("set '").append(tmpVar).append("' = PATH '").append("coalesce(");
      for (int i = 0; i < children.length; i++) {
        if (i > 0)
          sql.append(", ");
        visitChild(children[i], i, ctx);
      }
      sql.append(")'");

    }

    /**
     * Function operators write name(a[, b]) with an optional second argument. Arithmetic operators
     * join all children with one infix symbol and wrap every child that is not a literal or path
     * in parentheses, so $subtract [A, {$multiply: [B, 2]}] gives A - (B * $b1).
     */
    private void translateNumericOp(MongoNumericOp numericOp, final TranslationContext ctx) throws MongoSodaException
    {
      MongoExpression[] children = numericOp.getChildExpressions();
      MongoExpression.ExpressionType opType = numericOp.getOpType();

      if ( opType == MongoExpression.ExpressionType.POW ||
        opType == MongoExpression.ExpressionType.ROUND ||
        opType == MongoExpression.ExpressionType.TRUNC ||
        opType == MongoExpression.ExpressionType.LOG ||
        opType == MongoExpression.ExpressionType.ATAN2 ) {
        switch(opType) {
          case POW:    sql.append("pow(");      break;
          case ATAN2:  sql.append("atan2(");  break;
          case ROUND:  sql.append("round(");    break;
          case TRUNC:  sql.append("truncate("); break;
          case LOG:    sql.append("log("); break;
          default: break;
        }
        visitChild(children[0], 0, ctx);
        // A null second child is skipped, so for example a round with no place argument becomes
        // round(x).
        if (children.length > 1 && children[1] != null) {
          sql.append(", "); visitChild(children[1], 1, ctx);
        }
        sql.append(")");

      } else {
        for (int i = 0; i < children.length; i++) {
          if (i > 0) {
            switch(opType) {
              case ADD: sql.append(" + "); break;
              case DIVIDE: sql.append(" / "); break;
              case MULTIPLY: sql.append(" * "); break;
              case SUBTRACT: sql.append(" - "); break;
              case MOD: sql.append(" % "); break;
              default: throw exprNotSupported(numericOp);
            }
          }
          // The parentheses flag keeps a nested operator from binding to a neighbouring operand by
          // precedence.
          visitChild(children[i], i, ctx, true);
        }
      }
    }

    private void translateNumeric1Op(final MongoNumeric1Op numeric1Op, final TranslationContext ctx) throws MongoSodaException
    {
      // $log10 shares the log( prefix and gets ",10" as its base before the closing parenthesis.
      boolean log10 = false;
      MongoExpression child = numeric1Op.getChildExpressions()[0];
      switch(numeric1Op.getOpType())
      {
        case ABS:   sql.append("abs(");     break;
        case CEIL:  sql.append("ceiling("); break;
        case FLOOR: sql.append("floor(");   break;
        case EXP:   sql.append("exp(");     break;
        case LN:    sql.append("log(");     break;
        case LOG10: log10 = true;
                    sql.append("log(");     break;
        case SIN:   sql.append("sin(");     break;
        case COS:   sql.append("cos(");     break;
        case TAN:   sql.append("tan(");     break;
        case ASIN:  sql.append("asin(");    break;
        case ACOS:  sql.append("acos(");    break;
        case ATAN:  sql.append("atan(");    break;
        case SINH:  sql.append("sinh(");    break;
        case COSH:  sql.append("cosh(");    break;
        case TANH:  sql.append("tanh(");    break;
        // The conversions multiply by pi/180 or 180/pi. The extra opening parenthesis is closed by
        // the shared ")" after the child, giving ((pi/180) * x).
        case DEGREES_TO_RADIANS:   sql.append("((3.14159265358979/180) * "); break;
        case RADIANS_TO_DEGREES:   sql.append("((180/3.14159265358979) * "); break;
        case SQRT:  sql.append("sqrt("); break;
        default: throw exprNotSupported(numeric1Op);

      }
      visitChild(child, 0, ctx);
      if (log10)
        sql.append(",10");
      sql.append(")");
    }


    private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx)
        throws MongoSodaException {
      String opName = stringOp.getOp();
      MongoExpression[] children = stringOp.getChildExpressions();
      switch (stringOp.getOpType()) {
        // For example, $concat [A, B] gives addStrings(A, B).
        case CONCAT:
          for (int i = 0; i < children.length; i++) {
            if (i == 0) sql.append("addStrings(");
            else sql.append(", ");
            visitChild(children[i], i, ctx);
          }
          sql.append(")");
        break;
        // Every argument is first copied into its own temporary. A null or missing string yields
        // null, and the type checks and strstr call run inside the else branch.
        case INDEX_OF_CP:
          beginOpComment(opName, false, true, ctx.indent);
          String tmpVar = reserveTmpVar(ctx);
          // Sized for the largest argument list: string, substring, start and end.
          String[] localTmpVars = new String[4];
          for (int i = 0; i < children.length; i++)
            localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);

          appendNullInputCheck(tmpVar, localTmpVars[0], ctx, 0);
          appendNewline(ctx.indent + 1);
          appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], ctx.indent + 1, false);
          // The start and end arguments, when present, must be non-negative numbers.
          if (children.length > 2)
            appendIntegerInputCheck(opName, localTmpVars[2], ctx.indent + 1);
          if (children.length > 3)
            appendIntegerInputCheck(opName, localTmpVars[3], ctx.indent + 1);
          sql.append("set '").append(tmpVar).append("' = PATH '" + "strstr(");
          for (int i = 0; i < children.length; i++) {
            if (i > 0) sql.append(", ");
            // The end bound is passed as a length: end - start + length(substring) - 1. For
            // example, start 2, end 6 and a two-character substring give 6-2+2-1 = 5.
            if (i == 3) sql.append(localTmpVars[3]).append("-")
                           .append(localTmpVars[2]).append("+")
                           .append("length(").append(localTmpVars[1]).append(")-1");
            else
              sql.append(localTmpVars[i]);
          }
          sql.append(")'");
          appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
        break;
        case STRCASECMP:
          sql.append("strcasecmp(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
        break;
        case SUBSTR_CP:
          sql.append("substr(");
          visitChild(children[0], 0, ctx);
          sql.append(",");
          visitChild(children[1], 1, ctx);
          sql.append(",");
          visitChild(children[2], 2, ctx);
          sql.append(")");
        break;
        case TO_LOWER:
          sql.append("lower(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
        break;
        case TO_UPPER:
          sql.append("upper(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
        break;
        // All three arguments are copied to temporaries and must be strings or null. replace is
        // called with 1 as its last argument.
        case REPLACE_ONE:
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          localTmpVars = new String[3];
          for (int i = 0; i < children.length; i++)
            localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);

          appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], localTmpVars[2], ctx.indent, true);
          sql.append("set '").append(tmpVar).append("' = PATH '")
             .append("replace(").append(localTmpVars[0])
             .append(", ").append(localTmpVars[1])
             .append(", ").append(localTmpVars[2]).append(", 1)'");
          endOpComment(opName, true, false, ctx.indent);
        break;
        // A null or missing input yields null; otherwise the result is the length in bytes.
        case BINARY_SIZE:
          beginOpComment(opName, false, true, ctx.indent);
          String tmpVarBS = reserveTmpVar(ctx);
          String localTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          appendNullInputCheck(tmpVarBS, localTmpVar, ctx, 0);
          appendNewline(ctx.indent + 1);
          sql.append("set '").append(tmpVarBS)
             .append("' = PATH 'length(")
             .append(localTmpVar);
          sql.append(", \"bytes\")'");
          appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
          break;
        case SPLIT:
          // split() is only available on database versions after 23.8
          if ((handler.getDbMajorVersion() >= 23) && 
              (handler.getDbMajorVersion() != 23 || handler.getDbMinorVersion() > 8)) {
            // The delimiter is computed one indent deeper because it sits inside the else branch
            // opened by the null check.
            beginOpComment(opName, false, true, ctx.indent);
            tmpVar = reserveTmpVar(ctx);
            String input = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
            appendNullInputCheck(tmpVar, input, ctx, 0);
            appendNewline(ctx.indent + 1);
            String delimiter = appendChildAsNewTmpVar(children[1], 1, ctx, false, true, ctx.indent + 1, null);
            appendStringInputCheck(opName, input, delimiter, ctx.indent + 1, true);
            sql.append("set '").append(tmpVar)
          .append("' = PATH 'split(").append(input)
          .append(", ").append(delimiter).append(")'");
            appendNewline(ctx.indent);
            sql.append(") end");
            endOpComment(opName, true, false, ctx.indent);
          } else 
            throw exprNotSupported(stringOp);
          break;
        default:
          throw exprNotSupported(stringOp);
      }
    }

    private void translateTrimStringOp(MongoTrimStrOp trimOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression[] children = trimOp.getChildExpressions();
      switch (trimOp.getOpType()) {
        case TRIM:
          sql.append("trim(");
        break;
        case LTRIM:
          sql.append("ltrim(");
        break;
        case RTRIM:
          sql.append("rtrim(");
        break;
        default:
          throw exprNotSupported(trimOp);
      }
      visitChild(children[0], 0, ctx); // input string
      // The optional second child is the character set, passed as trim's second argument.
      if (children.length > 1) {
        sql.append(", ");
        visitChild(children[1], 1, ctx); // charset
      }
      sql.append(")");
    }

    /**
     * && and || join the operands, and ! prefixes a single operand. appendBooleanOperand decides
     * how each operand is turned into a boolean.
     */
    private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx)
        throws MongoSodaException  {
      MongoExpression[] children = booleanOp.getChildExpressions();
      MongoExpression.ExpressionType opType = booleanOp.getOpType();
      if (opType == MongoExpression.ExpressionType.NOT) {
        sql.append("!");
        appendBooleanOperand(children[0], 0, ctx);
      } else if (opType ==MongoExpression.ExpressionType.AND ||
                 opType ==MongoExpression.ExpressionType.OR) {
        for (int i = 0; i < children.length; i++) {
          if (i > 0) sql.append((opType == MongoExpression.ExpressionType.AND)? " && ": " || ");
          appendBooleanOperand(children[i], i, ctx);
        }
      } else {
        throw exprNotSupported(booleanOp);
      }
    }

    /**
     * The plain comparisons write the left operand, the operator and the right operand, giving for
     * example A > B. $cmp instead builds a case that sets 1, -1 or 0, writing each operand once
     * for the greater-than test and once for the less-than test.
     */
    private void translateCompOp(MongoCompOp compOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression[] children = compOp.getChildExpressions();
      // $cmp is excluded here because it writes its operands inside its own case.
      if (compOp.getOpType() != MongoExpression.ExpressionType.CMP)
        visitChild(children[0], 0, ctx);

      MongoExpression.ExpressionType opType = compOp.getOpType();
      switch (opType) {
        case CMP:
          beginOpComment("$cmp", false, true, ctx.indent);
          String tmpVar = reserveTmpVar(ctx);
          sql.append("case when '$?(");
          visitChild(children[0], 0, ctx);
          sql.append(" > ");
          visitChild(children[1], 1, ctx);
          sql.append(")'");
          // The indent is raised only while the then, when and else lines are written, then
          // lowered again for the end marker.
          ctx.indent++;
          appendNewline(ctx.indent);
          sql.append("then (set '").append(tmpVar).append("' = 1)");
          appendNewline(ctx.indent);
          sql.append("when '$?(");
          visitChild(children[0], 0, ctx);
          sql.append(" < ");
          visitChild(children[1], 1, ctx);
          sql.append(")'");
          appendNewline(ctx.indent);
          sql.append("then (set '").append(tmpVar).append("' = -1)");
          appendNewline(ctx.indent);
          sql.append("else (set '").append(tmpVar).append("' = 0) end");
          ctx.indent--;
          endOpComment("$cmp", true, false, ctx.indent);
        break;
        case EQ:
          sql.append(" == ");
          visitChild(children[1], 1, ctx);
        break;
        case NE:
          sql.append(" != ");
          visitChild(children[1], 1, ctx);
        break;
        case GT:
          sql.append(" > ");
          visitChild(children[1], 1, ctx);
        break;
        case GTE:
          sql.append(" >= ");
          visitChild(children[1], 1, ctx);
        break;
        case LT:
          sql.append(" < ");
          visitChild(children[1], 1, ctx);
        break;
        case LTE:
          sql.append(" <= ");
          visitChild(children[1], 1, ctx);
        break;
        default:
          throw exprNotSupported(compOp);
      }
    }


    private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx)
        throws MongoSodaException {

      String opName = arrayOp.getOp();
      MongoExpression[] children = arrayOp.getChildExpressions();
      int indent;
      String tmpVar;

      switch (arrayOp.getOpType()) {
      // When is23aiOrNewer holds, this becomes its own set with ignore on empty, which is why
      // isSimpleExpression treats it as non-simple there. Before that it stays inline as
      // elementAt(array, index).
      case ARRAY_ELEM_AT: {

        if (!is23aiOrNewer()) {
          sql.append("elementAt(");

        } else {
          tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append("elementAt(");
        }
        visitChild(children[0], 0, ctx);
        sql.append(", ");
        visitChild(children[1], 1, ctx);
        sql.append(!is23aiOrNewer() ? ")" : ")' ignore on empty");
        break;
      }

      case ARRAY_TO_OBJECT: {

        sql.append("mergeFields(");
        visitChild(children[0], 0, ctx);
        sql.append(", \"k\", \"v\")");
        break;
      }

      // With no arguments the result is an empty array; otherwise the arguments go into
      // concatArrays in order.
      case CONCAT_ARRAYS: {

        // special case
        if (children.length == 0) {
          sql.append("newArray()");
          break;
        }

        for (int i = 0; i < children.length; i++) {
          if (i == 0) {
            sql.append("concatArrays(");
          } else {
            sql.append(", ");
          }
          visitChild(children[i], i, ctx);
        }
        sql.append(")");
        break;
      }

      // The input is copied to a temporary and the result starts as an empty array. A nested path
      // loop binds the 'as' variable to each element and appends the element when the condition is
      // true. When is23aiOrNewer holds, the loop sits inside the array and null checks. A positive
      // limit trims the result with slice(result, 0, limit).
      case FILTER: {

        beginOpComment("$filter", false, true, ctx.indent);
        indent = ctx.indent;

        MongoExpression input = children[0];

        String as = arrayOp.getName();
        // The variable name goes inside a SQL string literal, so quotes are doubled and non-ASCII
        // is rejected. addExprVar also validates it as a variable name.
        String asVar = escapeSqlStringLiteral("$" + as);
        addExprVar(as, asVar, ctx);

        MongoExpression cond = children[1];

        tmpVar = reserveTmpVar(ctx);
        // setChildrenTmpVars stops at $filter, so the input is computed here, once, before the
        // loop.
        String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
        if (is23aiOrNewer()) {
          indent = ctx.indent + 1;
          appendArrayInputCheck("$filter", tmpVar, inputTmpVar, ctx);
          appendNewline(indent);
        }
        sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
        appendNewline(indent);
        sql.append("nested path '").append(inputTmpVar).append("[*]' (");
        appendNewline(indent + 1);
        // Inside the loop '@' is the current element, so the 'as' variable holds each element in
        // turn.
        sql.append("set '").append(asVar).append("' = PATH '@'");

        // only deals with "cond" child expression:
        String condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, indent + 1, null);
        // note that cond's path "condTmpVar" itself is relative (i.e. doesn't start with $)
        sql.append("case when '@?(").append(condTmpVar).append(" == true)'");

        appendNewline(indent + 1);
        // Only elements whose condition variable equals true are appended. Other values, including
        // null, skip the element.
        sql.append("then (append '").append(tmpVar).append("'= PATH '@') end");

        if (!is23aiOrNewer()) {
          sql.append(" )");
        } else {
          appendNewline(indent);
          sql.append(")");
          appendNewline(ctx.indent);
          sql.append(") end");
        }
        // A limit of 0 or less means no limit, and no slice is written.
        if (arrayOp.getLimit() > 0) {
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar)
              .append("' = PATH '")
              .append("slice(").append(tmpVar).append(", 0, ").append(arrayOp.getLimit()).append(")'");
        }
        endOpComment("$filter", true, false, ctx.indent);
        break;
      }

      // Writes indexOf(value, array) >= 0 into the context variable. Before 23ai the context
      // switches to SQL binds, and children translated after that inherit the change.
      case IN: {

        if (!is23aiOrNewer()) {
          ctx.bindType = BindType.SQL;
        }
        tmpVar = reserveTmpVar(ctx);
        // The array is copied first, so its literals take lower bind numbers than the value's.
        String localTmpVarChild = reserveTmpVar(ctx, true);
        sql.append("set '").append(localTmpVarChild).append("' = PATH '");
        visitChild(children[1], 1, ctx);
        sql.append("',");
        appendNewline(ctx.indent);
        String localTmpVar = reserveTmpVar(ctx, true);
        sql.append("set '").append(localTmpVar).append("' = PATH 'indexOf(");
        visitChild(children[0], 0, ctx);
        sql.append(", ").append(localTmpVarChild).append(")',");
        appendNewline(ctx.indent);
        // indexOf returns a negative position when the value is absent, so ">= 0" turns the
        // position into a boolean.
        sql.append("set '").append(tmpVar).append("' = PATH '").append(localTmpVar).
            append(" >= 0'");
        }
        break;

      // Requires is23aiOrNewer. The optional start and end, children 2 and 3, are copied to
      // temporaries and checked to be non-negative numbers, and the end is passed as the length
      // end - start. For example, start 1 and end 4 pass 1 and 4 - 1.
      case INDEX_OF_ARRAY: {

        if (!is23aiOrNewer()) {
          throw exprNotSupported(arrayOp);
        }
        tmpVar = reserveTmpVar(ctx);
        String[] localTmpVars = new String[2] ; // start & end
        // setChildrenTmpVars stops after child 1 for this operator, so the optional bounds are
        // computed here.
        for (int i = 2; i < children.length; ++i) {
          localTmpVars[i - 2] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
        }
        if (children.length > 2) {
          appendIntegerInputCheck(opName, localTmpVars[0], ctx.indent);
        }
        if (children.length > 3) {
          appendIntegerInputCheck(opName, localTmpVars[1], ctx.indent);
        }

        sql.append("set '").append(tmpVar).append("' = PATH 'indexOf(");
        for (int i = 0; i < children.length; ++i) {
          if (i > 0) sql.append(", ");
          if (i == 3) sql.append(localTmpVars[1]).append("-").append(localTmpVars[0]);
          else if (i == 2) sql.append(localTmpVars[0]);
          else {
            visitChild(children[i], i, ctx);
          }
        }
        sql.append(")'");

        break;
      }

      case IS_ARRAY: {
        tmpVar = reserveTmpVar(ctx);
        // forceTmpVar opens a set into the context variable with the child's value, and the type
        // test extends that path string.
        visitChild(children[0], 0, ctx, false, true);
        sql.append(".type() == \"array\"'");
        break;
      }

      // Built like $filter. The result starts empty, a nested path loop binds the 'as' variable to
      // each element, and the 'in' value is appended for each element. When is23aiOrNewer holds,
      // the loop sits inside the array and null checks.
      case MAP: {

        beginOpComment("$map", false, true, ctx.indent);
        indent = ctx.indent;

        MongoExpression input = children[0];

        String as = arrayOp.getName();
        String asVar = escapeSqlStringLiteral("$" + as);

        MongoExpression in = children[1];
        tmpVar = reserveTmpVar(ctx);
        String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
        if (is23aiOrNewer()) {
          indent = ctx.indent + 1;
          appendArrayInputCheck("$map", tmpVar, inputTmpVar, ctx);
          appendNewline(indent);
        }
        sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
        appendNewline(indent);
        sql.append("nested path '").append(inputTmpVar).append("[*]' (");
        appendNewline(indent + 1);

        sql.append("set '").append(asVar).append("' = PATH '@'");
        // The 'as' name is registered after the element assignment is written but before 'in' is
        // translated, which is when the lookup happens.
        addExprVar(as, asVar, ctx);

        // only deals with "in" child expression:
        String inTmpVar = appendChildAsNewTmpVar(in, 1, ctx, true, true, indent + 1, null);
        // note that in's path "inTmpVar" itself is relative (i.e. doesn't start with $)
        sql.append("append '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
        if (!is23aiOrNewer()) {
          sql.append(")");
        } else {
          appendNewline(indent);
          sql.append(")");
          appendNewline(ctx.indent);
          sql.append(") end");
        }
        endOpComment("$map", true, false, ctx.indent);
        break;
      }

      // Start and end must be numbers of any sign. A step, when given, must be a nonzero number,
      // and without one the step is 1. The values are passed to generate(start, end, step).
      case RANGE: {

        tmpVar = reserveTmpVar(ctx);
        String start = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
        String end = appendChildAsNewTmpVar(children[1], 0, ctx, false, true);

        // missing argument checks
        appendIntegerInputCheck(opName, start, ctx.indent, false, false);
        appendIntegerInputCheck(opName, end, ctx.indent, false, false);

        String step = null;
        if (children.length > 2) {
          step = appendChildAsNewTmpVar(children[2], 0, ctx, false, true);
          // missing argument checks
          appendIntegerInputCheck(opName, step, ctx.indent, false, true);
        }
        sql.append("set '").append(tmpVar).append("' = PATH '").
          append("generate(").append(start).append(", ").append(end);
          if (children.length < 3)
            sql.append(", 1");
          else
            sql.append(", ").append(step);
          sql.append(")'");
        break;
      }

      // The initial value is copied into a temporary that serves as the accumulator: $$value maps
      // to it and $$this maps to '@', the current element. For an object 'in', each field of the
      // accumulator is set separately; otherwise the whole accumulator is replaced on each
      // element. After the loop the accumulator is copied into the result.
      case REDUCE: {

        beginOpComment("$reduce", false, true, ctx.indent);
        indent = ctx.indent;

        MongoExpression input = children[0];
        MongoExpression initialValue = children[1];
        MongoExpression in = children[2];

        tmpVar = reserveTmpVar(ctx);
        String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

        String valueTmpVar;
        // When is23aiOrNewer holds, the array and null checks are written first and the
        // accumulator is set inside their else branch.
        if (!is23aiOrNewer()) {
          valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
        } else {
          indent = ctx.indent + 1;
          appendArrayInputCheck("$reduce", tmpVar, inputTmpVar, ctx);
          appendNewline(ctx.indent + 1);
          valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true, indent, null);
        }
        addExprVar("value", valueTmpVar, ctx);
        addExprVar("this", "@", ctx);

        sql.append("nested path '").append(inputTmpVar).append("[*]' (");
        appendNewline(indent + 1);

        // A literal object 'in' is written field by field onto the accumulator, so each field can
        // read $$value before it is replaced.
        if (in.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
          MongoObjectExpr objExpr = (MongoObjectExpr) in;
          int i = 0;
          for (Map.Entry<String, MongoExpression> e : objExpr.getEntries()) {
            if (i > 0) {
              sql.append(",");
              appendNewline(indent + 1);
            }
            ++i;
            // Simple field values are written inline as a PATH. Others are forced into their own
            // temporaries inside the loop, and those temporaries are then copied into the field.
            if (isSimpleExpression(e.getValue(), ctx)) {
              sql.append("set '").append(valueTmpVar).append(".");
              appendQuotedPathIdentifier(e.getKey());
              sql.append("' = ");
              appendChildAsPath(e.getValue());
            } else {
              String inTmpVar = appendChildAsNewTmpVar(e.getValue(), 2, ctx, true, false, true, indent + 1, null);
              sql.append("set '").append(valueTmpVar).append(".");
              appendQuotedPathIdentifier(e.getKey());
              sql.append("' = PATH '").append(inTmpVar).append("'");
            }
          }
        } else {
          if (isSimpleExpression(in, ctx)) {
            sql.append("set '").append(valueTmpVar).append("' = ");
            appendChildAsPath(in);
          } else {
            String inTmpVar = appendChildAsNewTmpVar(in, 2, ctx, true, false, true, indent + 1, null);
            sql.append("set '").append(valueTmpVar).append("' = PATH '").append(inTmpVar).append("'");
          }
        }
        // Closing the nested path before the copy makes the result the accumulator's value after
        // the last element.
        appendNewline(indent);
        sql.append("),");
        appendNewline(indent);
        sql.append("set '").append(tmpVar).append("' = PATH '").append(valueTmpVar).append("'");
        if (is23aiOrNewer()) {
          appendNewline(ctx.indent);
          sql.append(") end");
        }
        endOpComment("$reduce", true, false, ctx.indent);
        break;
      }

      // The array is copied into the context variable, then sorted in place with reverse order.
      case REVERSE_ARRAY: {

        tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = ");
        appendChildAsPath(children[0], 0, ctx);
        sql.append(",");
        appendNewline(ctx.indent);
        // When is23aiOrNewer holds, "null on missing ignore on empty" is added to the sort
        // operation.
        sql.append("sort ").append("'").append(tmpVar).
          append(!is23aiOrNewer() ? "' reverse" : "' reverse null on missing ignore on empty");
        break;
      }

      // Before 23ai the size is read inline with .size(). Otherwise the value is copied, checked
      // to be an array, and replaced by its size.
      case SIZE: {
        tmpVar = reserveTmpVar(ctx);
        visitChild(children[0], 0, ctx, false, true);
        if (!is23aiOrNewer()) {
          sql.append(".size()'");
        } else {
          sql.append("',");
          appendNewline(ctx.indent);
          appendArrayInputCheck("$size", tmpVar, ctx);
          sql.append("set '").append(tmpVar).append("' = PATH '").append(tmpVar).append(".size()").append("'");
        }
        break;
      }

      // With two arguments, null is passed as the start, giving slice(array, null, n). With three,
      // the position and count follow the array.
      case SLICE: {
        sql.append("slice(");
        visitChild(children[0], 0, ctx);
        sql.append(", ");
        if (children.length == 2) {
          sql.append("null, ");
          visitChild(children[1], 1, ctx);
        } else {
          visitChild(children[1], 1, ctx);
          sql.append(", ");
          visitChild(children[2], 2, ctx);
        }
        sql.append(")");
        break;
      }

      // Without defaults, the inputs go directly into rotateArrays, or into pivotArrays when the
      // operator's isLongest flag is set. With defaults, each input is first padded to the size of
      // the longest one with the matching defaults element. For example, sizes 2 and 3 with
      // defaults [0, 9] pad the first input to 3 with 0.
      case ZIP: {

        final boolean isLongest = arrayOp.isLongest();
        MongoExpression defaults = arrayOp.getDefaults();

        tmpVar = reserveTmpVar(ctx);
        List<String> arrayTmpVars = new ArrayList<>();
        if (defaults != null) {
          beginOpComment("$zip", false, true, ctx.indent);
          String sizeTmpVar = reserveTmpVar(ctx, true);
          // Index -1 keeps the defaults out of childTmpVars, since they are not one of the
          // operator's positional children.
          String defaultsTmpVar = appendChildAsNewTmpVar(defaults, -1, ctx, false, true);
          sql.append("set '").append(sizeTmpVar).append("' = PATH 'greatest(");
          for (int i = 0; i < children.length; i++) {
            if (i > 0) sql.append(", ");
            visitChild(children[i], i, ctx);
            sql.append(".size()");
          }
          sql.append(")'");
          for (int i = 0; i < children.length; i++) {
            sql.append(",");
            appendNewline(ctx.indent);
            String arrTmpVar = reserveTmpVar(ctx, true);
            arrayTmpVars.add(arrTmpVar);
            // Each padded copy goes into its own local temporary, defined with a let operation
            // rather than set.
            sql.append("let '").append(arrTmpVar).append("' = PATH 'padArray(");
            visitChild(children[i], i, ctx);
            sql.append(", ").append(sizeTmpVar).append(", ");
            sql.append(defaultsTmpVar).append("[").append(i).append("]").append(")'");
          }
          sql.append(",");
          appendNewline(ctx.indent);
        }
        sql.append("set '").append(tmpVar).append("' = PATH '");
        for (int i = 0; i < children.length; i++) {
          if (i == 0) {
            sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
          } else {
            sql.append(", ");
          }
          if (defaults == null) {
            visitChild(children[i], i, ctx);
          } else {
            sql.append(arrayTmpVars.get(i));
          }
        }
        sql.append(")'");
        if (defaults != null) {
          endOpComment("$zip", true, false, ctx.indent);
        }
        break;
      }

      // Before 23ai the first element is read inline with [0]. Otherwise it becomes elementAt(x,
      // 0) in its own set with ignore on empty.
      case FIRST: {
        tmpVar = reserveTmpVar(ctx);
        if (!is23aiOrNewer()) {
          visitChild(children[0], 0, ctx, false, true);
          sql.append("[0]'");
        } else {
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append("elementAt(");
          visitChild(children[0], 0, ctx);
          sql.append(", 0)' ignore on empty");
        }
        break;
      }

      // For example, $firstN with input A and count N gives sliceFirst(A, N).
      case FIRST_N: {
        sql.append("sliceFirst(");
        visitChild(children[0], 0, ctx);
        sql.append(", ");
        visitChild(children[1], 1, ctx);
        sql.append(")");
        break;
      }

      // Mirrors $first with [last] and elementAt(x, -1).
      case LAST: {
        tmpVar = reserveTmpVar(ctx);
        if (!is23aiOrNewer()) {
          visitChild(children[0], 0, ctx, false, true);
          sql.append("[last]'");
        } else {
          sql.append("set '").append(tmpVar).append("' = PATH '");
          sql.append("elementAt(");
          visitChild(children[0], 0, ctx);
          sql.append(", -1)' ignore on empty");
        }
        break;
      }

      case LAST_N: {
        sql.append("sliceLast(");
        visitChild(children[0], 0, ctx);
        sql.append(", ");
        visitChild(children[1], 1, ctx);
        sql.append(")");
        break;
      }

      default:
        throw exprNotSupported(arrayOp);
      }
    }

    
    /**
     * The right side is the SQL function dbms_random.value() rather than a PATH string.
     */
    private void translateRandOp(MongoRandOp randOp, TranslationContext ctx) throws MongoSodaException {
      final String tmpVar = reserveTmpVar(ctx);
      sql.append("set '").append(tmpVar).append("' = dbms_random.value()");
    }
    
    private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = setOp.getChildExpressions();
      switch (setOp.getOpType()) {
      // All inputs are passed to intersectArrays in order.
      case SET_INTERSECTION:
        sql.append("intersectArrays(");
        for (int i = 0; i < children.length; i++) {
          if (i > 0)
            sql.append(", ");
          visitChild(children[i], i, ctx);
        }
        sql.append(")");
        break;
      case SET_UNION:
        // example: {$$ROOT: {$setUnion: ["$a", "$b"]}}
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH ");
        // With one operand, the variable starts as an empty array and the operand's elements are
        // added with a union operation over [*].
        if (children.length == 1) {
          // single operand, e.g. {$setUnion: ["$a.d"]}
          sql.append("'newArray()'");
          sql.append(",");
          appendNewline(ctx.indent);
          visitChild(children[0],0, ctx, false, true, "union");
          sql.append("[*]'");
        } else {
          sql.append("'unionArrays(");
          for (int i = 0; i < children.length; i++) {
            if (i > 0) {
              sql.append(", ");
            }
            visitChild(children[i], i, ctx);
          }
          sql.append(")'");
        }
        break;
      // Only available when the configuration allows preview features. The first array goes into
      // the variable, then a MINUS operation takes out the elements of the second.
      case SET_DIFFERENCE:
        if (!(handler.getManager().getContext().getConfiguration().allowPreview())) {
          throw exprNotSupported(setOp);
        }
        String tmpVar1 = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar1).append("' = PATH '");
        visitChild(children[0],0, ctx);
        sql.append("',");
        appendNewline(2);
        sql.append("MINUS '").append(tmpVar1).append("' = PATH '");
        visitChild(children[1],1, ctx);
        sql.append("[*]'");
        break;
      default:
        throw exprNotSupported(setOp);
      }
    }

    /**
     * Literal or path conditions are written directly as the case's path expression; any other
     * condition is written inside @?( ). The then branch writes into the context's variable when
     * one exists, and the else branch reuses the then branch's variable, so both branches fill the
     * same place.
     */
    private void translateCondOp(MongoCondOp condOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = condOp.getChildExpressions();
      MongoExpression.ExpressionType type = children[0].getExpressionType();
      boolean toBoolean = (type == MongoExpression.ExpressionType.LITERAL || type == MongoExpression.ExpressionType.PATH_EXPR) ? true : false;
      sql.append(toBoolean ? "case when '" : "case when '@?(");
      appendBooleanOperand(children[0], 0, ctx, false);
      sql.append(toBoolean ? "'" : ")'");
      appendNewline(ctx.indent);
      sql.append("then (");
      ctx.indent++;
      // setChildrenTmpVars stops after the condition for $cond, so each branch is computed only
      // inside its own then or else operation.
      final String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);
      sql.append(")");
      // When no variable existed, the then branch's temporary becomes the $cond's result variable
      // for the parent.
      if (ctx.tmpVar == null) {
    	  ctx.tmpVar = thenTmpVar;
      }
      if (children.length > 2) {
    	  appendNewline(ctx.indent - 1);
    	  sql.append("else (");
    	  appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
    	  sql.append(")");
      }
      
      sql.append(" end");
      ctx.indent--;
    }
    
    /**
     * Children alternate condition and value, and the last child is the default, which may be
     * null. For example, [c1, v1, c2, v2, d] gives case when 'c1' then (set var = PATH 'v1') when
     * 'c2' ... else (set var = PATH 'd') end.
     */
    private void translateSwitchOp(MongoSwitchOp switchOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = switchOp.getChildExpressions();
      MongoExpression defaultExpr = children[children.length - 1];
      String tmpVar = reserveTmpVar(ctx);
      beginOpComment("$switch", false, true, ctx.indent);
      for(int i=0; i < children.length - 1; i = i + 2) {
	      sql.append((i==0) ? "case when '" : "     when '");
	      visitChild(children[i], i, ctx);
	      // A condition precomputed into a temporary holds a value rather than a test, so it is
	      // compared with == true.
	      if(ctx.childTmpVars.get(i) != null)
	    	sql.append(" == true");
	      sql.append("'");
	      appendNewline(ctx.indent);
	      sql.append("     then (set '").append(tmpVar).append("' = ");
	      appendChildAsPath(children[i+1], i+1, ctx);
	      sql.append(")");
	      appendNewline(ctx.indent);
      }      
      if(defaultExpr != null) {
        sql.append("else (set '").append(tmpVar).append("' = ");
        appendChildAsPath(defaultExpr, children.length - 1, ctx);
        sql.append(")");
      }
      sql.append(" end");
      endOpComment("$switch", true, false, ctx.indent);
    }
    
    /**
     * Copies the input to a local temporary, writes the checks for the target type, then sets the
     * result as toFunc + input + type suffix. For STRING, the checks opened a null-check case,
     * which the trailing ") end" closes.
     */
    private void toDatatype(MongoExpression inputExpr, String toFunc, TranslationContext ctx, String type,
    		MongoConvertOp.ConvertLiterals toExpr) throws MongoSodaException {
    	String tmpVar = reserveTmpVar(ctx);
    	final String inputVar = reserveTmpVar(ctx, true);
    	appendGetInput(inputExpr, inputVar, ctx);
    	appendSpecialChecksForConversions(inputVar, ctx, tmpVar, toExpr);
    	sql.append("set '").append(tmpVar).append("' = PATH '");
    	sql.append(toFunc).append(inputVar).append(type);
    	if(toExpr == MongoConvertOp.ConvertLiterals.STRING)
    		sql.append(") end");
    }
    
    /**
     * Writes one when branch of the $convert case. The branch matches when the requested target
     * equals the literal's name or its numeric code, runs the checks for that target, and sets the
     * result. For example, STRING is passed with code 2 and tests $toVar against its name or
     * against 2.
     */
    private void appendCases(String tmpVar, String toFunc, TranslationContext ctx, String additionalArg,
    		String inputVar, String toVar, MongoConvertOp.ConvertLiterals dataType, int numericIdentifier,
    		MongoExpression onNullExpr, MongoExpression formatExpr, String formatVar, String datatypeOfInputVar) throws MongoSodaException {
    	appendNewline(ctx.indent + 2);
    	sql.append("when '"). append(toVar).append(" == \"").append(dataType.getName())
    	   .append("\" || ").append(toVar).append(" == ").append(numericIdentifier).append("'");
    	appendNewline(ctx.indent + 2);
    	sql.append("then ( ");
    	appendNewline(ctx.indent + 3);
    	switch(dataType) {
    	case INT:
    		 // check that input is not a timestamp data
    		sql.append("check '").append(datatypeOfInputVar)
			   .append(" != \"timestamp with time zone\"' else '")
    		   .append(MongoMessage.PSH_INVALID_INPUT.get("date")).append("',");
    		appendNewline(ctx.indent + 3);
    	// INT reaches this case by falling through, so it gets the timestamp check and this id
    	// check.
    	case DOUBLE:
    	case LONG:
    	case DECIMAL:
    		// check that the input is not Object Id
    		sql.append("check '").append(datatypeOfInputVar)
			   .append(" != \"id\"' else '")
			   .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("',");
			appendNewline(ctx.indent + 3);
    		break;
    	// A date target rejects inputs whose type2 is int.
    	case DATE:
    	    // input cannot be an Number - integer
    		sql.append("check '").append(datatypeOfInputVar)
   			   .append(" != \"int\"' else '")
   			   .append(MongoMessage.PSH_INVALID_INPUT.get("integer")).append("',");
    		appendNewline(ctx.indent + 3);
    		break;
    	// A string input must be 24 characters long, an id input 12 bytes long, and any other
    	// input must not be binary.
    	case OBJECTID:
    		// Input String - must be of length 24;
    		sql.append("case when '(").append(datatypeOfInputVar)
    		   .append(" == \"string\")'").append(" then ( ");
    		sql.append("check 'length(").append(inputVar).append(") ==24' else '")
    		   .append(MongoMessage.PSH_INVALID_LENGTH.get()).append("')");
    		appendNewline(ctx.indent + 3);
			sql.append("case when '(").append(datatypeOfInputVar)
			   .append(" == \"id\")'").append(" then ( ");
			sql.append("check '").append("(").append("length(").append(inputVar)
			.append(")").append("==12)").append("' else '")
			.append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
			appendNewline(ctx.indent + 3);
			sql.append("else (").append("check '")
			.append(datatypeOfInputVar).append(" != \"binary\"' else '")
 	   		.append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
    		sql.append(" end,");
    		appendNewline(ctx.indent + 3);
    		break;
    	case STRING:
    		// The null check is added only when no onNull expression is given. The check of
    		// onNullExpr and STRING after the switch closes the branch under the same condition.
    		if(onNullExpr == null) {
    			appendNullInputCheck(tmpVar, inputVar, ctx, 4);
    		}
      	    // For conversion from binData to string, format argument must not be null
      	    if(formatExpr == null) {
      	    	appendNewline(ctx.indent + 5);
      	    	sql.append("case when '(").append(datatypeOfInputVar)
      	    	   .append(" == \"id\")'").append(" then ( ");
        		sql.append("check '").append("(").append("length(").append(inputVar)
        		.append(")").append("==12)").append("' else '")
        		.append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_FROM_BINDATA.get()).append("')");
        		appendNewline(ctx.indent + 5);
        		sql.append("else (").append("check '")
        		.append(datatypeOfInputVar).append(" != \"binary\"' else '")
     	   		.append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_FROM_BINDATA.get()).append("')");
      	    	sql.append(" end");
      	    }else {
      	    	appendNewline(ctx.indent + 5);
      	    	sql.append("case when '").append(formatVar).append(" != \"hex\"'");
      	    	appendNewline(ctx.indent + 5);
      	    	sql.append("then ( ");
    			appendNewline(ctx.indent + 5);
    			sql.append("case when '(").append(datatypeOfInputVar)
    		    .append(" == \"id\")'").append(" then ( ");
    			sql.append("check '").append("(").append("length(").append(inputVar)
    			.append(")").append("==12)").append("' else '")
    			.append(MongoMessage.PSH_INVALID_STRING_CONVERSION.get()).append("')");
    			appendNewline(ctx.indent + 5);
    			sql.append("else (").append("check '")
    			.append(datatypeOfInputVar).append(" != \"binary\"' else '")
    			.append(MongoMessage.PSH_INVALID_STRING_CONVERSION.get()).append("')");
    			sql.append(" end");
    			appendNewline(ctx.indent + 5);
    			sql.append(") end");
      	    }
    		sql.append(",");
    		appendNewline(ctx.indent + 5);
    		break;
    	// A string input needs a format. An id input must not be 12 bytes. The format then picks
    	// uuid or base64 conversion, and base64 is used when no format is given. This case writes
    	// its own sets, so the common set after the switch is skipped for it.
    	case BINDATA:
    		 sql.append("case when '(").append(datatypeOfInputVar)
		    			    .append(" == \"string\")'").append(" then ( ");
      	    appendNewline(ctx.indent + 3);
       		sql.append("  check '").append(formatVar).append(" != null' else '")
    		   .append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_TO_BINDATA.get()).append("'");
       		appendNewline(ctx.indent + 3);
       		sql.append(") end,");
       		appendNewline(ctx.indent + 3);
       		sql.append("case when '(").append(datatypeOfInputVar)
			    .append(" == \"id\")'").append(" then ( ");
       		appendNewline(ctx.indent + 3);
  		    sql.append("  check '").append("length(").append(inputVar)
  		    .append(")").append("!=12' else '")
  	        .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("'");
  		    appendNewline(ctx.indent + 3);
  		    sql.append(") end,");
      	  if(formatExpr != null) {
      		    appendNewline(ctx.indent + 3);
	       		sql.append("check '").append(formatVar).append(" == \"base64\" || ")
	       		.append(formatVar).append(" == \"uuid\"' else '")
	    		.append(MongoMessage.PSH_INVALID_FORMAT_BINDATA_CONVERSION.get()).append("',");
      		    appendNewline(ctx.indent + 3);
	    		sql.append("case when '").append(formatVar).append(" == \"uuid\"'");
	    		appendNewline(ctx.indent + 3);
	    		sql.append("then ( ");
	    		appendNewline(ctx.indent + 3);
	     	    sql.append("  set '").append(tmpVar).append("' = PATH '")
	     	       .append(toFunc).append(inputVar)
	     	       .append(", \"id\"").append(")'");
	     	    appendNewline(ctx.indent + 3);
	     	    sql.append(")");
	     	    appendNewline(ctx.indent + 3);
	     	    sql.append("else ( set '").append(tmpVar).append("' = PATH '")
	 		       .append(toFunc).append(inputVar)
	 		       .append(", \"base64\"").append(")') end");
	 		    break;
     	    }else {
     	       // input can be a string or OID - first bracket check ends
     	    	appendNewline(ctx.indent + 3);
     		    sql.append("set '").append(tmpVar).append("' = PATH '")
     		       .append(toFunc).append(inputVar)
     		       .append(", \"base64\"").append(")'");
     		    break;
     	   }
    	}
    	// Every target except BINDATA ends with the shared set, whose suffix comes from
    	// additionalArg.
    	if(dataType != MongoConvertOp.ConvertLiterals.BINDATA) {
    	   sql.append("set '").append(tmpVar).append("' = PATH '")
		      	  .append(toFunc).append(inputVar).append(additionalArg);
    	}
    	appendNewline(ctx.indent + 2);
    	if(onNullExpr == null && dataType == MongoConvertOp.ConvertLiterals.STRING)
    		sql.append(") end");
     	// Closes the then ( opened at the start of this branch.
     	sql.append(") "); /* end of case part */
      	appendNewline(ctx.indent);

    }

	    
	    /**
         * Translates a conversion operator ("$convert", "$type", "$isNumber" and the "$toXxx" operators).
         * The child expressions of the operator are:
         * <p>
         * <ul>
         * <li>{@code args[0]}: The expression that identifies the field to operate on (e.g. $a)</li>
         * <li>{@code args[2]}: The expression that defines the value to set for cases where the input is null or missing.</li>
         * <li>{@code args[3]}: The "to" expression that defines the final type, either as a type name
         *     (e.g. "string", "bool", "date") or as a numeric type code (1, 16, etc)</li>
         * <li>{@code args[4]}: The sub type value, set for binData types. Valid values are 0 for binary and 4 for UUID.</li>
         * <li>{@code args[5]}: The format expression, set for binData types. Valid values are uuid, base64 and hex.</li>
         * </ul>
         * <p>
         * @param convertOp         The Mongo operator
         * @param ctx               The current translation context
         */
        private void translateConvertOp(MongoConvertOp convertOp,
                                        TranslationContext ctx)
                throws MongoSodaException {
            // Slot 1 is not read here. Slots 2 through 5 are null when the corresponding argument
            // is absent.
            MongoExpression inputExpr = convertOp.getChildExpressions()[0];
            MongoExpression onNullExpr = convertOp.getChildExpressions()[2];
            MongoExpression convToExpr = convertOp.getChildExpressions()[3];
            MongoExpression convToSubtypeExpr = convertOp.getChildExpressions()[4];
            MongoExpression formatExpr=convertOp.getChildExpressions()[5];
            String tmpVar, localTmpVar, inputVar, datatypeOfInputVar, datatypeOfToVar;
            String toVar, subTypeVar, formatVar;
            switch (convertOp.getOpType()) {

                // The input is copied into the variable, then replaced by true or false according
                // to its type. Before 23ai the constants are written as json_scalar SQL
                // expressions instead of path literals.
                case IS_NUMBER:
                    tmpVar = reserveTmpVar(ctx);

                    sql.append("set '").append(tmpVar).append("' = ");
                    appendChildAsPath(inputExpr, 0, ctx);
                    sql.append(",");
                    appendNewline(ctx.indent);

                    sql.append("case when '$?(").append(tmpVar).
                            append(".type() in (\"number\", \"double\", \"float\"))'");
                    appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append(is23aiOrNewer()?"' = PATH 'true')":"' = json_scalar(true))");
                    appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar).append(is23aiOrNewer()?"' = PATH 'false') end":"' = json_scalar(false)) end");
                    break;

                case TO_BOOL:
                    // Every $toXxx translation requires isMajor23Minor8OrNewer and reports the
                    // operator as unsupported otherwise.
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toBoolean(", ctx,", \"lax\")'", MongoConvertOp.ConvertLiterals.BOOL );
                    break;

                case TO_DATE:
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDateTime(", ctx, ")'", MongoConvertOp.ConvertLiterals.DATE );
                    break;

                case TO_DOUBLE:
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDouble(", ctx, ", \"millis\")'", MongoConvertOp.ConvertLiterals.DOUBLE );
                    break;

                case TO_INT:
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toInteger(", ctx, ", \"int\")'", MongoConvertOp.ConvertLiterals.INT);
                    break;

                case TO_LONG:
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toInteger(", ctx, ", \"long\")'", MongoConvertOp.ConvertLiterals.LONG);
                    break;

                case TO_OBJECT_ID:
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toBinary(", ctx, ", \"id\")'", MongoConvertOp.ConvertLiterals.OBJECTID);
                    break;

                case TO_STRING:
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "string(", ctx, ")'",MongoConvertOp.ConvertLiterals.STRING );
                    break;

                // decode maps the type2 name: boolean to bool, an id of 12 bytes to objectId and
                // other ids to binData, float to double, both interval kinds to string, both
                // timestamp kinds to date, and binary to binData. Any other name is returned
                // unchanged.
                case TYPE:
                    tmpVar = reserveTmpVar(ctx);
                    localTmpVar = reserveTmpVar(ctx, true);
                    sql.append("set '").append(localTmpVar).append("' = PATH '");
                    visitChild(inputExpr, 0, ctx);
                sql.append("',");
                appendNewline(ctx.indent);
                    sql.append("set '").append(tmpVar).append("' = PATH 'decode(type2(").append(localTmpVar).append("),\"boolean\",\"bool\",");
                appendNewline(ctx.indent + 1);
                    sql.append("\"id\", decode(length(").append(localTmpVar).append(", \"bytes\"), 12, \"objectId\",\"binData\"),");
                appendNewline(ctx.indent + 1);
                    sql.append("\"float\", \"double\", \"daysecondInterval\", \"string\",");
                appendNewline(ctx.indent + 1);
                    sql.append("\"yearmonthInterval\", \"string\", \"timestamp\", \"date\",");
                appendNewline(ctx.indent + 1);
                    sql.append("\"binary\", \"binData\", \"timestamp with time zone\", \"date\", type2(")
                            .append(localTmpVar).append("))'");
                   break;

                    // Uses fixed variable names rather than reserved temporaries. The target comes
                    // from to.type when present, otherwise from to itself, through coalesce. After
                    // the format and subtype are validated, a case with one branch per target
                    // converts the value, and a final check that can never pass reports an
                    // unsupported target.
                    case CONVERT:
                        if (!isMajor23Minor8OrNewer()) {
                            throw exprNotSupported(convertOp);
            }
                        tmpVar = reserveTmpVar(ctx);
                        inputVar = "$inputVar";
                        toVar = "$toVar";
                        datatypeOfToVar = "$datatypeOfToVar";
                        datatypeOfInputVar = "$datatypeOfInputVar";
                        formatVar = null;
                        subTypeVar = null;

                        if (formatExpr != null) {
                            formatVar = "$formatVar";
            }
                        if (convToSubtypeExpr != null) {
                            subTypeVar = "$subTypeVar";
        }
                        appendGetInput(inputExpr, inputVar, ctx);
                        // A null or missing input sets the onNull value. Everything else runs in
                        // the else branch, which is closed by "end )" near the end.
                        if (onNullExpr != null) {
                            sql.append("case when '").append(inputVar).append(" == null ").append(
                                    "|| !exists(").append(inputVar).append(".asis())'");
                            appendNewline(ctx.indent);
                            sql.append("then ( set '").append(tmpVar).append("' = path '");
                            visitChild(onNullExpr, 2, ctx);
                            sql.append("')");
                            appendNewline(ctx.indent);
                            sql.append("else (");
    }
                        sql.append("set '").append(toVar).append("' = PATH 'coalesce(");
                        visitChild(convToExpr, 3, ctx);
                        sql.append(".type, ");
                        visitChild(convToExpr, 3, ctx);
                        sql.append(")',");
                        appendNewline(ctx.indent);
                        sql.append("set '").append(datatypeOfInputVar).append("' = PATH '").append(
                                inputVar).append(".type2()',");
                        appendNewline(ctx.indent);
                        sql.append("set '").append(datatypeOfToVar).append("' = PATH '").append(
                                toVar).append(".type2()',");
                        appendNewline(ctx.indent);
                        if (formatExpr != null) {
                            sql.append("set '").append(formatVar).append("' = PATH '");
                            visitChild(formatExpr, 5, ctx);
                            sql.append("',");
    appendNewline(ctx.indent);
                            // The format must be base64, uuid or hex, otherwise PSH_INVALID_FORMAT
                            // is raised.
                            sql.append("check '").append(formatVar).append(" == \"base64\" || ").append(formatVar).append(" == \"uuid\" || ").append(formatVar).append(" == \"hex\"' else '").append(MongoMessage.PSH_INVALID_FORMAT.get()).append("',");
        appendNewline(ctx.indent);
                        }
                        if (convToSubtypeExpr != null) {
                            sql.append("set '").append(subTypeVar).append("' = PATH '");
                            visitChild(convToSubtypeExpr, 4, ctx);
                            sql.append("',");
        appendNewline(ctx.indent);
                            // The subtype must be 0 or 4. When a format is also given, uuid must
                            // go with subtype 4 and any other format with a subtype other than 4.
                            sql.append("check '").append(subTypeVar).append(" == 0 || ").append(subTypeVar).append(" == 4' else '").append(MongoMessage.PSH_INVALID_SUBTYPE.get()).append("',");
        appendNewline(ctx.indent);
                            if (formatExpr != null) {
                                sql.append("check '(").append(formatVar).append(" != \"uuid\" && ").append(subTypeVar).append(" != 4) || (").append(formatVar).append(" == \"uuid\" && ").append(subTypeVar).append(" == 4)' else '").append(MongoMessage.PSH_SUBTYPE_CONSTRAINT.get()).append("',");
            appendNewline(ctx.indent);
        }
                        }

                        // The resolved target must be a string name or an integer code. This check
                        // runs before any when branch is tried.
                        sql.append("check '").append(datatypeOfToVar).append(" == \"string\" || ").append(
                                datatypeOfToVar).append(" == \"int\"' else '").append(
                                MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(
                                        new Object[] {"to/to.type"})).append("',");
                        appendNewline(ctx.indent+1);
                        sql.append("case ");
                        // Each call adds one when branch. The order only matters when two branches
                        // could match the same target value.
                        appendCases(tmpVar, "string(", ctx, ")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.STRING, 2, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar, "toBoolean(", ctx, ", \"lax\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.BOOL, 8, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toDateTime(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DATE, 9, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toInteger(", ctx, ", \"int\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.INT, 16, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toInteger(", ctx, ", \"long\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.LONG, 18, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toDouble(", ctx, ", \"millis\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.DOUBLE, 1, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toDecimal(", ctx, ")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.DECIMAL, 19, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toBinary(", ctx, ", \"id\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.OBJECTID, 7, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toBinary(", ctx, null, inputVar, toVar, MongoConvertOp.ConvertLiterals.BINDATA, 5, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        // check '1 == 2' always fails, so a target that matches no branch raises
                        // PSH_VALUE_NOT_SUPPORTED.
                        sql.append("  else (").append("check '1 == 2' else '")
                                .append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(
                                        new Object[]{"to/to.type"}))
                                .append("')");
                        if (onNullExpr != null) {
                                appendNewline(ctx.indent);
                                sql.append("  end )");
                        }
                        appendNewline(ctx.indent);
                        sql.append("end");
                    break;

                case TO_DECIMAL:
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDecimal(", ctx, ")'",  MongoConvertOp.ConvertLiterals.DECIMAL);
                    break;

                default:
                    throw exprNotSupported(convertOp);
            }
        }
	    /**
	     * Copies the input into the named variable and ends with a comma and a newline, so the
	     * next operation can follow.
	     */
	    private void appendGetInput(MongoExpression inputExpr,
		                                String inputVar,
                                  TranslationContext ctx) throws MongoSodaException {
			
            sql.append("set '").append(inputVar).
                    append("' = PATH '");
            visitChild(inputExpr, 0, ctx);
            sql.append("',");
            appendNewline(ctx.indent);
        }
        /**
         * Writes the same type checks as appendCases for the single-target $toXxx operators, using
         * inputVar.type2() directly instead of a stored type variable.
         */
        private void appendSpecialChecksForConversions(String inputVar, 
		                                               TranslationContext ctx, 
													   String tmpVar,
				                                       MongoConvertOp.ConvertLiterals toExpr)throws MongoSodaException{
            switch(toExpr){
                case INT:
                    sql.append("check '").
                            append(inputVar).
                            append(".type2() != \"timestamp with time zone\"' else '").
                            append(MongoMessage.PSH_INVALID_INPUT.get("date")).
                            append("',");
                    appendNewline(ctx.indent);
                    // INT also gets the object id check below
                case DOUBLE:
                case LONG:
                case DECIMAL:
                    sql.append("check '").
                            append(inputVar).
                            append(".type2() != \"id\"' else '").
                            append(MongoMessage.PSH_INVALID_INPUT.get("OID")).
                            append("',");
                    appendNewline(ctx.indent);
                    break;
                case DATE:
                    sql.append("check '").
                            append(inputVar).
                            append(".type2() != \"int\"' else '").
                            append(MongoMessage.PSH_INVALID_INPUT.get("integer")).
                            append("',");
                    appendNewline(ctx.indent);
                    break;
                // A string input must be 24 characters long, an id input 12 bytes long, and any
                // other input must not be binary.
                case OBJECTID:
                    sql.append("case when '(").
                            append(inputVar).
                            append(".type2() == \"string\")'").
                            append(" then ( ");
                    sql.append("check 'length(").
                            append(inputVar).
                            append(") == 24' else '").
                            append(MongoMessage.PSH_INVALID_LENGTH.get()).
                            append("')");
                    appendNewline(ctx.indent+3);
                    sql.append("case when '(").
                            append(inputVar).
                            append(".type2() == \"id\")'").
                            append(" then ( ");
                    sql.append("check '(").
                            append("length(").append(inputVar).append(")").append("==12)").
                            append("' else '").
                            append(MongoMessage.PSH_INVALID_INPUT.get("binData")).
                            append("')");
                    appendNewline(ctx.indent+3);
                    sql.append("else (").
                            append("check '").
                            append(inputVar).
                            append(".type2() != \"binary\"' else '").
                            append(MongoMessage.PSH_INVALID_INPUT.get("binData")).
                            append("')");
                    sql.append(" end,");
                    appendNewline(ctx.indent);
                    break;
                // Opens a null-check case whose else branch is closed by toDatatype's trailing ")
                // end".
                case STRING:
                    appendNullInputCheck(tmpVar, inputVar, ctx, 4);
                    break;
                default:
                    break;
            }
        }
    /**
     * Starts the result as an empty object and merges each argument into it in argument order.
     * ignore on empty skips an argument that yields nothing.
     */
    private void translateMergeObj(MongoMergeObjectOp mergeObj,
	                                 TranslationContext ctx)throws MongoSodaException{
            MongoExpression[] children = mergeObj.getChildExpressions();
        String tmpVar=reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH 'newObject()'");
        for(int i=0; i<children.length; i++){
            sql.append(",");
            appendNewline(ctx.indent);
            sql.append("merge '").append(tmpVar).append("' = ");
                    appendChildAsPath(children[i], i, ctx);
            sql.append(" ignore on empty");
        }
        
    }
    /**
     * A numeric sortBy sorts the whole values, ascending when it is positive and descending
     * otherwise. A document sortBy orders by its fields in entry order. For example, {a: 1, "b.c":
     * -1} gives order by '$."a"' asc, '$."b"."c"' desc.
     */
    private void translateSortArrayOp(MongoSortArrayOp sortArrayOp,
                                      TranslationContext ctx)
                throws MongoSodaException{
        MongoExpression[] children = sortArrayOp.getChildExpressions();
        // The sort criteria come from the operator itself rather than from a child expression, so
        // they are written directly instead of being translated.
        BsonValue sortBy = sortArrayOp.getSortBy();
        
        String tmpVar = reserveTmpVar(ctx);

        sql.append("set '").append(tmpVar).append("' = ");
                appendChildAsPath(children[0], 0, ctx);
        sql.append(",");
        appendNewline(ctx.indent);

        sql.append("sort '").append(tmpVar).append("' ");

        if(BsonJsonUtils.isNumber(sortBy)) {
            sql.append((BsonJsonUtils.asNumber(sortBy).intValue()>0)?"asc":"desc");
        } else {
            sql.append("order by ");

            Set<Map.Entry<String, BsonValue>> sortEntries = sortBy.asDocument().entrySet();
            boolean first = true;
            for(Map.Entry<String, BsonValue> p:sortEntries){
                String sortFld = p.getKey();
                // Each field's direction follows the sign of its numeric value, with the same rule
                // as the whole-value case.
                boolean isAsc = BsonJsonUtils.asNumber(p.getValue()).intValue()>0;
                if(first){
                    first=false;
                }else{
                    sql.append(", ");
                }
                // Each dot-separated step of the field name is written as a quoted path
                // identifier inside the SQL string literal. For example, a.b c becomes '$."a"."b c"'.
                appendPathAsLiteral(sortFld.split("\\.", -1));
                sql.append(isAsc?" asc":" desc");
                            }
                    }
        
        // When is23aiOrNewer holds, "null on missing ignore on empty" is added after the sort
        // criteria.
        if(is23aiOrNewer()){
            sql.append(" null on missing ignore on empty");
                }
        
    }

    /**
     * Opens "case when input is null or missing then (set result = null) else (". The caller must
     * write the else operations and close with ") end".
     */
    private void appendNullInputCheck(String tmpVar,
                                      String inputTmpVar,
                                      TranslationContext ctx,
                                      int indent) {
      sql.append("case " +
          "when '").append(inputTmpVar).append(" == null || !exists(")
          .append(inputTmpVar).append(".asis())'");
      appendNewline(ctx.indent + indent);
      sql.append("then ( set '").append(tmpVar)
          .append("' = path 'null')");
      appendNewline(ctx.indent + indent);
      sql.append("else (");
    }

    /**
     * Writes a check on nvl(unwrap(input), true) that raises PSH_OP_NON_ARRAY_INPUT, then opens a
     * null-check case. The caller writes the array operation inside the else branch and closes it
     * with ") end".
     */
    private void appendArrayInputCheck(String opName,
                                       String tmpVar,
                                       String inputTmpVar,
                                       TranslationContext ctx) {
      sql.append("check " +
          "'nvl(unwrap(").append(inputTmpVar).append("), true)' else '")
          .append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName)).append("',");
      appendNewline(ctx.indent);
      appendNullInputCheck(tmpVar, inputTmpVar, ctx, 0);
    }

    /**
     * This form only checks that the variable's type is array and opens no case.
     */
    private void appendArrayInputCheck(String opName,
                                       String tmpVar,
                                       TranslationContext ctx) {
      sql.append("check " +
          "'").append(tmpVar).append(".type() == \"array\"' else '")
          .append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName)).append("',");
      appendNewline(ctx.indent);
    }

    private void appendStringInputCheck(String opName,
                                        String tmpVar1,
                                        String tmpVar2,
                                        int indent,
                                        boolean allowNull) {
      appendStringInputCheck(opName, tmpVar1, tmpVar2, null, indent, allowNull);
    }

    /**
     * With allowNull, each argument may be null as well as a string; without it, each must be a
     * string. The third argument is optional and is skipped when null.
     */
    private void appendStringInputCheck(String opName,
                                        String tmpVar1,
                                        String tmpVar2,
                                        String tmpVar3,
                                        int indent,
                                        boolean allowNull) {
      if (allowNull) {
        sql.append("check " +
            "'(").append(tmpVar1).append(" == null || ")
            .append(tmpVar1).append(".type() == \"string\") && (")
            .append(tmpVar2).append(" == null || ")
            .append(tmpVar2).append(".type() == \"string\")");
        if (tmpVar3 == null) {
          sql.append("' else '");
        }
        else {
          sql.append(" && (").append(tmpVar3).append(" == null || ")
              .append(tmpVar3).append(".type() == \"string\")' else '");
        }
      }
      else {
        sql.append("check " +
            "'").append(tmpVar1).append(".type() == \"string\" && ")
            .append(tmpVar2).append(".type() == \"string\"");
        if (tmpVar3 == null) {
          sql.append("' else '");
        }
        else {
          sql.append(" && ").append(tmpVar3).append(".type() == \"string\"' else '");
        }
      }
      sql.append(MongoMessage.PSH_OP_NON_STRING_INPUT.get(opName)).append("',");
      appendNewline(indent);
    }

    private void appendIntegerInputCheck(String opName, String tmpVar, int indent) {
      appendIntegerInputCheck(opName, tmpVar, indent, true, false);
    }

    /**
     * Requires a non-null number. For example, nonNegative alone adds x >= 0, nonZero alone adds x
     * != 0, and both add x > 0.
     */
    private void appendIntegerInputCheck(String opName,
                                         String tmpVar,
                                         int indent,
                                         boolean nonNegative,
                                         boolean nonZero) {
      sql.append("check " +
          "'").append(tmpVar).append(" != null && ")
          .append(tmpVar).append(".type() == \"number\"");
      if (nonNegative || nonZero) {
        sql.append(" && ").append(tmpVar);
        if (nonNegative && nonZero)
          sql.append(" > 0");
        else
          sql.append(nonZero ? " != " : " >= ").append("0");
      }
      sql.append("' else '").append(MongoMessage.PSH_OP_INVALID_ARGS.get(opName)).append("',");
      appendNewline(indent);
    }

    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx)
        throws MongoSodaException {
      visitChild(child, childIdx, ctx, false);
    }

    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx,
                            boolean parentheses)
        throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, false);
    }

    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx,
                            boolean parentheses, boolean forceTmpVar)
        throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, forceTmpVar, null);
    }

    // visit child, using its assigned tmpVar if it has one
    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx,
                            boolean parentheses, boolean forceTmpVar, String jtOp)
        throws MongoSodaException {
      // The map always exists at this point, because doPreVisit creates it before any child of
      // this node is translated.
      String childTmpVar = ctx.childTmpVars.get(childIdx);
      // A child already computed by the pre-visit is referenced by its temporary instead of being
      // translated again.
      if (childTmpVar != null) {
        if (forceTmpVar) {
          sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
        }
        sql.append(childTmpVar);
      }
      else {
        // With forceTmpVar, a literal or path goes straight into one set, or into the jtOp
        // operation, on the context variable. Any other child is computed into a new local
        // temporary, which is then copied into the context variable. In both cases the path string
        // is left open for the caller to extend and close.
        if (forceTmpVar) {
          if (child.getExpressionType() == MongoExpression.ExpressionType.LITERAL
              || child.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
            sql.append(jtOp != null ? jtOp : "set")
                .append(" '").append(ctx.tmpVar).append("' = PATH '");
          }
          else {
            // The new temporary is recorded under the child's index, so a later visit of the same
            // child reuses it.
            childTmpVar = reserveTmpVar(ctx, true);
            ctx.childTmpVars.put(childIdx, childTmpVar);
            sql.append("set '").append(childTmpVar).append("' = PATH '");
          }
        }
        // Literals and paths never need parentheses, because they cannot split across an operator.
        if (parentheses &&
            child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
          sql.append("(");
        }
        translateExprInternal(child);
        if (parentheses &&
            child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
          sql.append(")");
        }
        // Non-trivial children close their own set here and open the copy into the context
        // variable, leaving that path string open.
        if (forceTmpVar &&
            child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
          sql.append("',");
          appendNewline(ctx.indent);
          sql.append(jtOp != null ? jtOp : "set")
              .append(" '").append(ctx.tmpVar).append("' = PATH '").append(childTmpVar);
        }
      }
    }

    // set the children as temp var
    private void setChildrenTmpVars(MongoExpression[] children, TranslationContext parentCtx)
        throws MongoSodaException {
      // set temporary variables for the children
      if (parentCtx.childTmpVars == null)
        parentCtx.childTmpVars = new HashMap<>();
      // Pre-computes each non-simple child into a temporary before the parent's own text and
      // records the child index against that variable. The first such child also reserves the
      // parent's variable before the child's, so the parent gets the lower name.
      boolean first = true;
      MongoExpression parent = parentCtx.expr;
      for (int i = 0; i < children.length; i++) {
        MongoExpression child = children[i];
        if (child != null) {
          // for these parent operators, end child variable resolution now
          if (hasNestedPath(parent) ||
              (isCondOp(parent) && i > 0) ||
              isLetOp(parent) ||
              (isIndexOfArray(parent) && i > 1) ||
              isIndexOfCPOp(parent)) {
              // Operators that iterate ($map, $filter, $reduce), bind names ($let), or compute
              // their own arguments ($cond branches, $indexOfArray bounds, $indexOfCP) handle
              // their children themselves; for example, $cond precomputes at most its condition.
              break;
          }
          // Simple children stay inline and get no entry, which is what allChildrenSimple tests.
          if (!isSimpleExpression(child, false, parentCtx.isInPredicate)) {
            if (first) {
              first = false;
              reserveTmpVar(parentCtx);
            }
            else {
              sql.append(",");
              appendNewline(parentCtx.indent);
            }
            // The child's result is read from the popped context's variable.
            TranslationContext childCtx = translateExprInternal(child);
            parentCtx.childTmpVars.put(i, childCtx.tmpVar);
          }
        }
      }
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx,
                                          TranslationContext parentCtx,
                                          boolean newlineBefore, boolean newLineAfter)
      throws MongoSodaException {
        return appendChildAsNewTmpVar(child, childIdx, parentCtx, newlineBefore,
                                      newLineAfter, -1, null);
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx,
                                          TranslationContext parentCtx,
                                          boolean newlineBefore, boolean newLineAfter,
                                          int indentOverride, String reuseTmpVar)
      throws MongoSodaException {
        return appendChildAsNewTmpVar(child, childIdx, parentCtx, false,
                                      newlineBefore, newLineAfter,
                                      indentOverride, reuseTmpVar);
    }

    // set a new child as tmp var; return the child's tmp var
    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx,
                                          TranslationContext parentCtx,
                                          boolean forceNonSimple,
                                          boolean newlineBefore, boolean newLineAfter,
                                          int indentOverride, String reuseTmpVar)
      throws MongoSodaException {
        // A simple child is written as one set into a fresh local, or into the offered
        // reuseTmpVar. Any other child is translated fully, and its context's variable is used.
        // indentOverride changes the parent's indent while the child is written; the original
        // value is put back after the trailing separator when newLineAfter is set.
        String result;
        int originalIndent = -1;
        if (indentOverride >= 0) {
          originalIndent = parentCtx.indent;
          parentCtx.indent = indentOverride;
        }
        if (newlineBefore) {
          sql.append(",");
          appendNewline(parentCtx.indent);
        }
        // Only the first offer is recorded on the parent, and createNewContext passes it to child
        // contexts created afterwards.
        if (reuseTmpVar != null && parentCtx.reuseTmpVar == null)
          parentCtx.reuseTmpVar = reuseTmpVar;
        // forceNonSimple makes even a simple child go through full translation, which is needed
        // inside loops where the child's own context must exist.
        if (!forceNonSimple &&
            isSimpleExpression(child, false, parentCtx.isInPredicate)) {
          String childTmpVar = (reuseTmpVar != null) ? reuseTmpVar :
                                                       reserveTmpVar(parentCtx, true);
          sql.append("set '").append(childTmpVar).append("' = ");
          appendChildAsPath(child);
          // A negative index, as used for $zip defaults, keeps the temporary out of childTmpVars.
          if (childIdx >= 0)
            parentCtx.childTmpVars.put(childIdx, childTmpVar);
          result = childTmpVar;
        }
        else {
          // The map may not exist yet when this is called for a child the pre-visit skipped.
          if (parentCtx.childTmpVars == null) {
            parentCtx.childTmpVars = new HashMap<>();
          }
          TranslationContext childCtx = translateExprInternal(child);
          if (childIdx >= 0)
            parentCtx.childTmpVars.put(childIdx, childCtx.tmpVar);
          result = childCtx.tmpVar;
        }
        if (newLineAfter) {
          sql.append(",");
          appendNewline(parentCtx.indent);
          if (indentOverride >= 0)
            parentCtx.indent = originalIndent;
        }
        return result;
    }

    /**
     * Parenthesized by default so the operand does not bind to a neighbouring && or || by
     * precedence.
     */
    private void appendBooleanOperand(MongoExpression child, int childIdx,
                                      TranslationContext ctx)
      throws MongoSodaException {
        appendBooleanOperand(child, childIdx, ctx, true);
    }

    private void appendBooleanOperand(MongoExpression child, int childIdx,
                                      TranslationContext ctx,
                                      boolean parentheses)
      throws MongoSodaException {
        // Before 23ai a precomputed operand is compared with == true, since its temporary holds a
        // value.
        if (!is23aiOrNewer() && ctx.childTmpVars.get(childIdx) != null) {
          if (parentheses)
            sql.append("(");
          visitChild(child, childIdx, ctx);
          sql.append(" == true");
          if (parentheses)
            sql.append(")");
        }
        else if (ctx.childTmpVars.get(childIdx) == null
            && child.getExpressionType() != MongoExpression.ExpressionType.LITERAL
            && child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR) {
          // An operand that is neither a temporary nor a literal or path is already a predicate
          // and is written as it is.
          visitChild(child, childIdx, ctx, parentheses);
        }
        else {
          if (parentheses)
            sql.append("(");
          // Literals, paths, and (when is23aiOrNewer holds) temporaries are coerced with
          // toBoolean(x, "lax") == true.
          sql.append("toBoolean(");
          visitChild(child, childIdx, ctx, parentheses);
          sql.append(", \"lax\") == true");
          if (parentheses)
            sql.append(")");
        }
    }

    /**
     * After the non-simple children are precomputed, a parent that has any needs its own
     * operation, separated by a comma and a newline. When the parent itself is simple, its inline
     * text is wrapped in set 'var' = PATH '...', whose closing quote doPostVisit writes. A
     * non-simple parent writes its own sets instead.
     */
    private boolean doPreVisit(MongoExpression expr, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression[] children = expr.getChildExpressions();
      // Always called, even for leaves, so childTmpVars exists for every context that visitChild
      // later reads.
      setChildrenTmpVars(children, ctx);
      boolean postVisitRequired = false;
      if (!ctx.allChildrenSimple()) {
        sql.append(",");
        appendNewline(ctx.indent);
        // selfOnly is true because the children are already handled; only the parent's own
        // operator decides whether it can be wrapped.
        if (isSimpleExpression(expr, true, ctx)) {
          postVisitRequired = true;
          sql.append("set '" ).append( ctx.tmpVar).append( "' = PATH '");
        }
      }
      return postVisitRequired;
    }

    /**
     * Closes the path string opened by doPreVisit after the parent's inline text.
     */
    private void doPostVisit() {
      sql.append("'");
    }

    /**
     * Without a context, the child is translated fresh with no precomputed temporaries.
     */
    private void appendChildAsPath(MongoExpression child) throws MongoSodaException {
      appendChildAsPath(child, -1, null);
    }

    /**
     * Writes PATH '<child>' as the right side of a set, merge or similar operation.
     */
    private void appendChildAsPath(MongoExpression child, int childIdx,
                                   TranslationContext ctx)
        throws MongoSodaException {
      sql.append("PATH '");
      if (ctx != null)
        visitChild(child, childIdx, ctx);
      else
        translateExprInternal(child);
      sql.append("'");
    }

    /**
     * Searches from the given context outward through its parents, so an inner definition hides an
     * outer one with the same name. Returns null when no context defines it.
     */
    private String lookupExprVar(String name, TranslationContext ctx) {
      if (ctx != null) {
        do {
          Map<String, String> varsMap = ctx.exprVarsMap;
          if (varsMap != null) {
            String value = varsMap.get(name);
            if (value != null)
              return value;
          }
          ctx = ctx.parent;
        } while (ctx != null);
      }
      return null;
    }

    /**
     * The name is validated even when ctx is null, although nothing is registered in that case.
     */
    private void addExprVar(String name, String value, TranslationContext ctx)
        throws MongoSodaException {
      validateVarName(name);
      if (ctx != null) {
        if (ctx.exprVarsMap == null) {
          ctx.exprVarsMap = new HashMap<>();
        }
        ctx.exprVarsMap.put(name, value);
      }
    }

    private void validateVarName(String name) throws MongoSodaException {
      // verify each character in the string meets the valid requirements
      // for internal variables
      // must begin with [a-z]
      // can contain: [a-z], [A-Z], [_], [0-9]
      for (int i = 0; i < name.length(); ) {
        int cp = name.codePointAt(i);
        // Code points above 0x7F are accepted without a check, including as the first character.
        if (i == 0 && (cp < 'a' || cp > 'z') && cp <= 0x7f) {
          throw new MongoSodaException(
              MongoMessage.RR_INVALID_VAR_NAME);
        }
        else if (cp != '_' && (cp < 'A' || cp > 'Z') && (cp < 'a' || cp > 'z')
            && (cp < '0' || cp > '9') && cp <= 0x7f) {
          throw new MongoSodaException(
              MongoMessage.RR_INVALID_VAR_NAME);
        }
        i += Character.charCount(cp);
      }
    }

    private void beginOpComment(String opName,
                                boolean newLineBefore, boolean newLineAfter,
                                int indent) {
      if (newLineBefore)
        appendNewline(indent);
      sql.append("/* begin " + opName + " */");
      if (newLineAfter)
        appendNewline(indent);
    }

    private void endOpComment(String opName,
                              boolean newLineBefore, boolean newLineAfter,
                              int indent) {
      if (newLineBefore)
        appendNewline(indent);
      sql.append("/* end " + opName + " */");
      if (newLineAfter)
        appendNewline(indent);
    }

    /**
     * These are the operators that loop over their input with nested path, so setChildrenTmpVars
     * must leave their children to them.
     */
    private boolean hasNestedPath(MongoExpression expr) {
      return isMapOp(expr) || isFilterOp(expr) || isReduceOp(expr);
    }

    private boolean isMapOp(MongoExpression expr) {
      return (expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType()) &&
          expr.getOpType() == MongoExpression.ExpressionType.MAP);
    }

    private boolean isFilterOp(MongoExpression expr) {
      return (expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType()) &&
          expr.getOpType() == MongoExpression.ExpressionType.FILTER);
    }

    private boolean isReduceOp(MongoExpression expr) {
      return (expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType()) &&
          expr.getOpType() == MongoExpression.ExpressionType.REDUCE);
    }

    private boolean isCondOp(MongoExpression expr) {
      return (expr != null && MongoCondOp.isCondOp(expr.getExpressionType()));
    }

    private boolean isLetOp(MongoExpression expr) {
      return (expr != null &&
          expr.getExpressionType() == MongoExpression.ExpressionType.LET);
    }

    private boolean isIndexOfArray(MongoExpression expr) {
      return (expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType()) &&
          expr.getOpType() == MongoExpression.ExpressionType.INDEX_OF_ARRAY);
    }

    private boolean isIndexOfCPOp(MongoExpression expr) {
      return (expr != null && MongoStringOp.isStringOp(expr.getExpressionType()) &&
          expr.getOpType() == MongoExpression.ExpressionType.INDEX_OF_CP);
    }
    }

  /**
   * Writes toDateTime(var), used to convert date inputs before dateToObject.
   */
  private void appendToDateTime(String inputVar) {
    sql.append("toDateTime(").append(inputVar).append(")");
  }

  /**
   * A document converts directly. Any other value is wrapped as field x of a one-field document,
   * converted, and read back, because the handler converts whole documents. Conversion errors are
   * rethrown as MongoSodaException.
   */
  public static OracleJsonValue convertBsonValueToOsonValue(BsonValue value,
                                                     MongoSodaHandler handler)
      throws MongoSodaException {
    try {
      if (value.isDocument()) {
        BsonDocument bsonValueDocument = value.asDocument();
        OracleDocument valueDoc = handler.bsonToOsonDocument(
            bsonValueDocument, null, false);
        return valueDoc.getContentAs(OracleJsonValue.class);
      }
      else {
        // The field name only exists inside this temporary document and is read back immediately.
        BsonDocument doc = new BsonDocument();
        doc.put("x", value);
        OracleDocument valueDoc = handler.bsonToOsonDocument(doc, null, false);
        OracleJsonObject obj = valueDoc.getContentAs(OracleJsonObject.class);
        return obj.get("x");
      }
    }
    catch (OracleException e) {
      throw new MongoSodaException(e);
    }
  }
}
