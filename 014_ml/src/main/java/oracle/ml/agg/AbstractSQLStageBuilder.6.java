package oracle.ml.agg;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

/**
 * Base for builders that emit SQL text into a shared buffer; subclasses append to sql in output
 * order.
 */
public abstract class AbstractSQLStageBuilder {

  protected StringBuilder sql;

  enum BindType {
    SQL, JSON
  }

  private class MongoExpressionSqlTranslator {

    /**
     * Per-expression translation state. allChildrenSimple is true when no child was given a temp
     * var, including when the map is null.
     */
    private class TranslationContext {
      private TranslationContext parent;
      private MongoExpression expr;
      private int indent;
      private String tmpVar;
      private Map<Integer, String> childTmpVars;
      private String reuseTmpVar;
      private Map<String, String> exprVarsMap;
      private BindType bindType;
      private boolean isInPredicate = false;

      private boolean allChildrenSimple() {
        return childTmpVars == null || childTmpVars.isEmpty();
      }

    }

    /**
     * Appends the SQL/JSON fragment for one array operator to sql; operators without a case here
     * throw exprNotSupported.
     */
    private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx)
        throws MongoSodaException {

      String opName = arrayOp.getOp();
      MongoExpression[] children = arrayOp.getChildExpressions();
      int indent;
      String tmpVar;

      switch (arrayOp.getOpType()) {
      case ARRAY_ELEM_AT: {

        // Before 23ai elementAt is emitted inline inside the caller's path; on newer versions it
        // becomes its own set statement with "ignore on empty", so the closing text at the end
        // must match the branch taken here.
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

      case FILTER: {

        beginOpComment("$filter", false, true, ctx.indent);
        indent = ctx.indent;

        MongoExpression input = children[0];

        String as = arrayOp.getName();
        // The variable name is placed inside a single-quoted SQL literal, so it is escaped after
        // the "$" prefix is added.
        String asVar = escapeSqlStringLiteral("$" + as);
        addExprVar(as, asVar, ctx);

        MongoExpression cond = children[1];

        tmpVar = reserveTmpVar(ctx);
        String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
        // On 23ai the array check opens a block that the trailing ") end" closes, so the body is
        // indented one level deeper.
        if (is23aiOrNewer()) {
          indent = ctx.indent + 1;
          appendArrayInputCheck("$filter", tmpVar, inputTmpVar, ctx);
          appendNewline(indent);
        }
        // The result starts as an empty array, and the nested path appends each element whose
        // condition is true.
        sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
        appendNewline(indent);
        sql.append("nested path '").append(inputTmpVar).append("[*]' (");
        appendNewline(indent + 1);
        sql.append("set '").append(asVar).append("' = PATH '@'");

        // only deals with "cond" child expression:
        String condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, indent + 1, null);
        // note that cond's path "condTmpVar" itself is relative (i.e. doesn't start with $)
        sql.append("case when '@?(").append(condTmpVar).append(" == true)'");

        appendNewline(indent + 1);
        sql.append("then (append '").append(tmpVar).append("'= PATH '@') end");

        // Before 23ai only the nested path is closed; on newer versions the array check block must
        // also be closed.
        if (!is23aiOrNewer()) {
          sql.append(" )");
        } else {
          appendNewline(indent);
          sql.append(")");
          appendNewline(ctx.indent);
          sql.append(") end");
        }
        // Only a positive limit trims the result, e.g. limit 3 emits slice(tmp, 0, 3); zero or
        // negative keeps every match.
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

      case IN: {

        if (!is23aiOrNewer()) {
          ctx.bindType = BindType.SQL;
        }
        tmpVar = reserveTmpVar(ctx);
        // The array (child 1) is bound to a local temp var first, so indexOf(value, array) can
        // refer to it by name.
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
        // indexOf yields -1 when absent, so membership is index >= 0.
        sql.append("set '").append(tmpVar).append("' = PATH '").append(localTmpVar).
            append(" >= 0'");
        }
        break;

      case INDEX_OF_ARRAY: {

        if (!is23aiOrNewer()) {
          throw exprNotSupported(arrayOp);
        }
        tmpVar = reserveTmpVar(ctx);
        // Slot 0 holds the start (child 2) and slot 1 the end (child 3). Both are optional, and at
        // most four children fit.
        String[] localTmpVars = new String[2] ; // start & end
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
          // The fourth indexOf argument is a length, end minus start, e.g. start 2 and end 5 give
          // 3.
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
        // With these flags the child visit leaves a path literal open, and the suffix here closes
        // it.
        visitChild(children[0], 0, ctx, false, true);
        sql.append(".type() == \"array\"'");
        break;
      }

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
          // Without a step argument the step is 1, e.g. generate(start, end, 1).
          if (children.length < 3)
            sql.append(", 1");
          else
            sql.append(", ").append(step);
          sql.append(")'");
        break;
      }

      case REDUCE: {

        beginOpComment("$reduce", false, true, ctx.indent);
        indent = ctx.indent;

        MongoExpression input = children[0];
        MongoExpression initialValue = children[1];
        MongoExpression in = children[2];

        tmpVar = reserveTmpVar(ctx);
        String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

        String valueTmpVar;
        // Before 23ai the initial value is set at the current indent; on newer versions it sits
        // inside the array check block.
        if (!is23aiOrNewer()) {
          valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
        } else {
          indent = ctx.indent + 1;
          appendArrayInputCheck("$reduce", tmpVar, inputTmpVar, ctx);
          appendNewline(ctx.indent + 1);
          valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true, indent, null);
        }
        // Inside the nested path, $$value resolves to the accumulator temp var and $$this to the
        // current element "@".
        addExprVar("value", valueTmpVar, ctx);
        addExprVar("this", "@", ctx);

        sql.append("nested path '").append(inputTmpVar).append("[*]' (");
        appendNewline(indent + 1);

        // An object-form "in" updates each accumulator field separately, e.g. {sum, count} emits
        // set 'v.sum' and set 'v.count'.
        if (in.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
          MongoObjectExpr objExpr = (MongoObjectExpr) in;
          int i = 0;
          for (Map.Entry<String, MongoExpression> e : objExpr.getEntries()) {
            if (i > 0) {
              sql.append(",");
              appendNewline(indent + 1);
            }
            ++i;
            // Simple expressions are assigned directly; others are first computed into their own
            // temp var.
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
        appendNewline(indent);
        sql.append("),");
        appendNewline(indent);
        // The result is copied from the accumulator after the loop, so an empty input yields the
        // initial value.
        sql.append("set '").append(tmpVar).append("' = PATH '").append(valueTmpVar).append("'");
        if (is23aiOrNewer()) {
          appendNewline(ctx.indent);
          sql.append(") end");
        }
        endOpComment("$reduce", true, false, ctx.indent);
        break;
      }

      case REVERSE_ARRAY: {

        tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = ");
        appendChildAsPath(children[0], 0, ctx);
        sql.append(",");
        appendNewline(ctx.indent);
        // The array is copied into the temp var first and then sorted in place in reverse order.
        sql.append("sort ").append("'").append(tmpVar).
          append(!is23aiOrNewer() ? "' reverse" : "' reverse null on missing ignore on empty");
        break;
      }

      case SIZE: {
        tmpVar = reserveTmpVar(ctx);
        visitChild(children[0], 0, ctx, false, true);
        // On 23ai the child is stored first and checked to be an array, then the temp var is
        // overwritten with its size.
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

      case SLICE: {
        sql.append("slice(");
        visitChild(children[0], 0, ctx);
        sql.append(", ");
        // In the two-argument form the position is passed as null, so the second argument is the
        // count.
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

      case ZIP: {

        final boolean isLongest = arrayOp.isLongest();
        MongoExpression defaults = arrayOp.getDefaults();

        tmpVar = reserveTmpVar(ctx);
        List<String> arrayTmpVars = new ArrayList<>();
        // With defaults, every array is padded to the longest size using the default at its own
        // index, e.g. sizes 2 and 4 both become 4.
        if (defaults != null) {
          beginOpComment("$zip", false, true, ctx.indent);
          String sizeTmpVar = reserveTmpVar(ctx, true);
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
            // isLongest picks pivotArrays; otherwise rotateArrays is used.
            sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
          } else {
            sql.append(", ");
          }
          if (defaults == null) {
            visitChild(children[i], i, ctx);
          } else {
            // The padded arrays replace the originals, in the same order as the children.
            sql.append(arrayTmpVars.get(i));
          }
        }
        sql.append(")'");
        if (defaults != null) {
          endOpComment("$zip", true, false, ctx.indent);
        }
        break;
      }

      case FIRST: {
        tmpVar = reserveTmpVar(ctx);
        // Before 23ai a path index is used ([0] here, [last] for LAST); on newer versions
        // elementAt with 0 or -1 plus "ignore on empty" is emitted.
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

      case FIRST_N: {
        sql.append("sliceFirst(");
        visitChild(children[0], 0, ctx);
        sql.append(", ");
        visitChild(children[1], 1, ctx);
        sql.append(")");
        break;
      }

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

  }

}
