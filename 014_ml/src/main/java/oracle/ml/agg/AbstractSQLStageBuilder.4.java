package oracle.ml.agg;
import java.util.Map;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;

public abstract class AbstractSQLStageBuilder
{
  /**
   * Shared output buffer; every translator method appends its SQL text here in emission order.
   */
  protected StringBuilder sql;

  /* SQL translation for an expression tree into SQL/JSON PATH text.
   */
  private class MongoExpressionSqlTranslator  {

    /**
     * Emits one set statement ending in "'," so the caller can chain the next statement. The
     * option is placed inside dateToObject, after the closing parenthesis of setTimeZone when a
     * zone is given.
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
          // The part is emitted as the expression "weekday + 1", so a weekday of 0 yields 1 and 6
          // yields 7; the "week" option is passed to the date-object conversion.
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "weekday + 1", "dayOfWeek", false);
          break;
        case DAY_OF_YEAR:
          datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "dayOfYear", "dayOfYear", false);
          break;
        case HOUR:
          // The last argument is true only for the time-of-day parts (hour, minute, second,
          // millisecond).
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
          // The variable reserved without the flag receives the final result; the flagged ones
          // hold intermediate values.
          final String tmpVar = reserveTmpVar(ctx);
          final String inputTmpVar = reserveTmpVar(ctx, true);
          final String localTmpVar = reserveTmpVar(ctx, true);
          int childIdx = 0;
          sql.append("set '").append(inputTmpVar).append("' = PATH '");
          visitChild(dateExpr, childIdx, ctx);
          sql.append("',");
          appendNewline(ctx.indent);
          appendDateInputCheck(ctx, inputTmpVar, "dateToParts");
          // With a time zone the converted date is staged in localTmpVar. Without one the
          // conversion is inlined into dateToObject.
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
          // The output option depends on the operator's iso8601 flag: "iso_ms" when set, "millis"
          // otherwise.
          if (datePartsOp.getiso8601())
            sql.append(", \"iso_ms\" ");
          else
            sql.append(", \"millis\" ");
          sql.append(")'");

        }
        break;
        case DATE_FROM_STRING: {
          String parsedDate = reserveTmpVar(ctx);
          int childIdx = 0;
          sql.append("set '").append(parsedDate).append("' = PATH 'parseDate(");
          childIdx++;
          visitChild(dateExpr, childIdx, ctx);
          if (formatExpr != null) {
            sql.append(", ");
            childIdx++;
            visitChild(formatExpr, childIdx, ctx);
          }
          sql.append(")'");
          if (onNullExpr != null) {
            sql.append(",");
            appendNewline(ctx.indent);
            sql.append("case when '").append(parsedDate).append(" == null || !exists(").append(parsedDate).append(".asis())'");
            appendNewline(ctx.indent);
            // When the parsed value is null or missing it is replaced by the onNull child, and the
            // time zone below is applied only in the else branch.
            sql.append("then ( set '").append(parsedDate).append("' = PATH '");
            childIdx++;
            visitChild(onNullExpr, childIdx, ctx);
            sql.append("')");
            appendNewline(ctx.indent);
            sql.append("else ( ");
          }
          // Without onNull nothing has yet separated the parse statement from this one, so the
          // comma is added here; with onNull the comma already precedes the case.
          if (timeZoneExpr != null) {
            if (onNullExpr == null) {
              sql.append(",");
            }
            appendNewline(ctx.indent);
            sql.append("set '").append(parsedDate).append("' = PATH 'addTimeZone(").append(parsedDate).append(", ");
            childIdx++;
            visitChild(timeZoneExpr, childIdx, ctx);
            sql.append(")'");
          }
          // Closes the "else (" opened above so the case statement is balanced.
          if (onNullExpr != null) {
            sql.append(") end");
          }
        }
        break;
        case DATE_TO_STRING: {
          String serializedDateVar = reserveTmpVar(ctx);
          String inputDateVar = reserveTmpVar(ctx, true);
          String formatVar = reserveTmpVar(ctx, true);

          sql.append("set '").append(inputDateVar).append("' = PATH '");
          visitChild(dateExpr, 0, ctx);
          sql.append("',");
          appendNewline(ctx.indent);
          // The null check runs on the raw input before appendDateInputCheck, so a null or missing
          // date yields the onNull value instead of reaching the input check.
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
            // The format is held in its own variable because it is used twice: as the formatDate
            // argument and in the "%w"/"%u" comparison below.
            sql.append("set '").append(formatVar).append("' = PATH '");
            visitChild(formatExpr, 1, ctx);
            sql.append("',");
            appendNewline(ctx.indent);
          }
          // The input variable is overwritten in place: first converted to a date-time, then
          // optionally moved to the time zone. The trailing comma separates it from the next
          // statement.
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
          // Closes the "else (" opened for onNull.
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

    private void translateIfNullOp(MongoIfNullOp ifNullOp, final TranslationContext ctx) throws MongoSodaException
    {
      MongoExpression[] children = ifNullOp.getChildExpressions();
      String tmpVar = reserveTmpVar(ctx);

      // coalesce receives the children in order, so the first non-null child wins; each child's
      // index matches its position.
      sql.append("set '").append(tmpVar).append("' = PATH '").append("coalesce(");
      for (int i = 0; i < children.length; i++) {
        if (i > 0)
          sql.append(", ");
        visitChild(children[i], i, ctx);
      }
      sql.append(")'");

    }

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
        // The second argument is optional, so a null or absent second child produces a
        // one-argument call such as round(x).
        if (children.length > 1 && children[1] != null) {
          sql.append(", "); visitChild(children[1], 1, ctx);
        }
        sql.append(")");

      } else {
        // Operators are emitted only between children, so three SUBTRACT children give "a - b - c"
        // and a single child is emitted without an operator.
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
          visitChild(children[i], i, ctx, true);
        }
      }
    }

    private void translateNumeric1Op(final MongoNumeric1Op numeric1Op, final TranslationContext ctx) throws MongoSodaException
    {
      boolean log10 = false;
      MongoExpression child = numeric1Op.getChildExpressions()[0];
      switch(numeric1Op.getOpType())
      {
        case ABS:   sql.append("abs(");     break;
        case CEIL:  sql.append("ceiling("); break;
        case FLOOR: sql.append("floor(");   break;
        case EXP:   sql.append("exp(");     break;
        case LN:    sql.append("log(");     break;
        // LOG10 reuses log with an explicit base appended after the child, giving log(x,10). LN
        // emits log with the child as its only argument.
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
        // These open two parentheses, and the shared ")" below closes only the outer one. For
        // example, 180 degrees becomes (3.14159265358979/180) * 180 = 3.14159265358979.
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

    private class TranslationContext
    {
      private MongoExpressionSqlTranslator.TranslationContext parent;
      private MongoExpression expr;
      private int indent;

      private String tmpVar;
      // Temp var to reuse by leaf expression if present
      private String reuseTmpVar;
      private Map<Integer, String> childTmpVars;
      private Map<String, String> exprVarsMap;
      private BindType bindType;
      private boolean isInPredicate = false;

      // True when no child has been bound to a temporary variable
      private boolean allChildrenSimple() { return childTmpVars == null || childTmpVars.isEmpty(); }
    }

  }
}
