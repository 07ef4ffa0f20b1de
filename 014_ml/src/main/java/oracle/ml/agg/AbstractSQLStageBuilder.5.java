package oracle.ml.agg;
import java.util.Map;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoTrimStrOp;

public abstract class AbstractSQLStageBuilder {
  protected MongoSodaHandler handler;
  protected StringBuilder sql;

  /**
   * Translates MongoExpression(s) to equivalent SQL/JSON expression(s).
   */
  private class MongoExpressionSqlTranslator {

    /**
     * Describes the 'translation context' for a MongoExpression object.
     *
     * Maps a MongoExpression object from an aggregation pipeline to SQL/JSON
     * translation artifacts.
     */
    private class TranslationContext {
      private TranslationContext parent;
      private MongoExpression expr; // Related MongoExpression object
      private int indent;
      private String tmpVar;  // Related SQL/JSON temp var
      private Map<Integer, String> childTmpVars; // Temp vars for child expressions
      private String reuseTmpVar;
      private Map<String, String> exprVarsMap;
      private BindType bindType;
      private boolean isInPredicate = false;

      /**
       * True when no child was bound to a temp var, meaning every child was written inline.
       */
      private boolean allChildrenSimple() {
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }

    /**
     * Writes the SQL/JSON form of a string operator to sql. Operators that need intermediate
     * results bind them to temp vars and are wrapped in op comments; unknown operators, and SPLIT
     * on older databases, throw exprNotSupported.
     */
    private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx)
        throws MongoSodaException {
      String opName = stringOp.getOp();
      MongoExpression[] children = stringOp.getChildExpressions();
      switch (stringOp.getOpType()) {
        case CONCAT:
          for (int i = 0; i < children.length; i++) {
            // The opening "addStrings(" is written together with the first child, so ", " appears
            // only between children.
            if (i == 0) sql.append("addStrings(");
            else sql.append(", ");
            visitChild(children[i], i, ctx);
          }
          sql.append(")");
        break;
        case INDEX_OF_CP:
          beginOpComment(opName, false, true, ctx.indent);
          String tmpVar = reserveTmpVar(ctx);
          // Sized for at most four operands (string, substring, start, end); a fifth child would
          // index past the array.
          String[] localTmpVars = new String[4];
          for (int i = 0; i < children.length; i++)
            localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);

          appendNullInputCheck(tmpVar, localTmpVars[0], ctx, 0);
          appendNewline(ctx.indent + 1);
          appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], ctx.indent + 1, false);
          if (children.length > 2)
            appendIntegerInputCheck(opName, localTmpVars[2], ctx.indent + 1);
          if (children.length > 3)
            appendIntegerInputCheck(opName, localTmpVars[3], ctx.indent + 1);
          sql.append("set '").append(tmpVar).append("' = PATH '" + "strstr(");
          for (int i = 0; i < children.length; i++) {
            if (i > 0) sql.append(", ");
            // The fourth operand is not passed as is but as end - start + length(substring) - 1;
            // for example start 2, end 5 and a three-character substring give 5 - 2 + 3 - 1 = 5.
            if (i == 3) sql.append(localTmpVars[3]).append("-")
                           .append(localTmpVars[2]).append("+")
                           .append("length(").append(localTmpVars[1]).append(")-1");
            else
              sql.append(localTmpVars[i]);
          }
          sql.append(")'");
          appendNewline(ctx.indent);
          // Each branch that calls appendNullInputCheck ends with ") end"; REPLACE_ONE calls
          // neither, so the two must be added or removed together.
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
        case REPLACE_ONE:
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          // REPLACE_ONE takes exactly three operands: input, find and replacement.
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
        case BINARY_SIZE:
          beginOpComment(opName, false, true, ctx.indent);
          String tmpVarBS = reserveTmpVar(ctx);
          String localTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          appendNullInputCheck(tmpVarBS, localTmpVar, ctx, 0);
          appendNewline(ctx.indent + 1);
          sql.append("set '").append(tmpVarBS)
             .append("' = PATH 'length(")
             .append(localTmpVar);
          // The "bytes" argument makes length() count bytes rather than characters.
          sql.append(", \"bytes\")'");
          appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
          break;
        case SPLIT:
          // split() is only available on database versions after 23.8
          if ((handler.getDbMajorVersion() >= 23) && 
              (handler.getDbMajorVersion() != 23 || handler.getDbMinorVersion() > 8)) {
            beginOpComment(opName, false, true, ctx.indent);
            tmpVar = reserveTmpVar(ctx);
            String input = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
            appendNullInputCheck(tmpVar, input, ctx, 0);
            appendNewline(ctx.indent + 1);
            // The delimiter is emitted after the input's null check and one level deeper, so only
            // the input is checked before it.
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
      // The charset operand is optional; without it only the input string is passed.
      if (children.length > 1) {
        sql.append(", ");
        visitChild(children[1], 1, ctx); // charset
      }
      sql.append(")");
    }

    private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx)
        throws MongoSodaException  {
      MongoExpression[] children = booleanOp.getChildExpressions();
      MongoExpression.ExpressionType opType = booleanOp.getOpType();
      if (opType == MongoExpression.ExpressionType.NOT) {
        // NOT uses only the first child; any further children are ignored.
        sql.append("!");
        appendBooleanOperand(children[0], 0, ctx);
      } else if (opType ==MongoExpression.ExpressionType.AND ||
                 opType ==MongoExpression.ExpressionType.OR) {
        for (int i = 0; i < children.length; i++) {
          // The separator goes before every operand except the first, which gives AND/OR any
          // number of operands.
          if (i > 0) sql.append((opType == MongoExpression.ExpressionType.AND)? " && ": " || ");
          appendBooleanOperand(children[i], i, ctx);
        }
      } else {
        throw exprNotSupported(booleanOp);
      }
    }

    /**
     * Writes a comparison either as an infix path predicate or, for $cmp, as a case expression
     * that sets a temp var to 1, -1 or 0.
     */
    private void translateCompOp(MongoCompOp compOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression[] children = compOp.getChildExpressions();
      // $cmp is skipped here because it emits both operands twice inside its own case expression;
      // every other operator writes its left operand first and then an infix operator.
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
          // Indent is raised only for the then/when/else lines and must be restored before
          // endOpComment so the closing comment lines up with the opening one.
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

  }

}
