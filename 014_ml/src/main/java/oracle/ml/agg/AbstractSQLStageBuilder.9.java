package oracle.ml.agg;
import java.util.HashMap;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {

  protected StringBuilder sql;

  private class MongoExpressionSqlTranslator {
    // context objects passed down a visitor chain
    private class TranslationContext {
      private TranslationContext parent;
      private MongoExpression expr; // This context's expression
      private int indent; // sql text indent
      private String tmpVar;
      private Map<Integer, String> childTmpVars; // hold expression
                                                // children's tmp var
      private String reuseTmpVar;
      private Map<String, String> exprVarsMap;
      private BindType bindType;
      private boolean isInPredicate = false; // true, if in condition predicate

      /**
       * True when no child was given a tmp var, including when the map was never created.
       */
      private boolean allChildrenSimple() {
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }

    /**
     * Sets tmpVar to JSON null when the input is null or missing. The "else (" is left open, and
     * the caller must close it after emitting the non-null branch.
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

    private void appendArrayInputCheck(String opName,
                                       String tmpVar,
                                       String inputTmpVar,
                                       TranslationContext ctx) {
      // Raises PSH_OP_NON_ARRAY_INPUT for opName when the check fails, then opens the null-input
      // case. The caller therefore closes both the case and the check.
      sql.append("check " +
          "'nvl(unwrap(").append(inputTmpVar).append("), true)' else '")
          .append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName)).append("',");
      appendNewline(ctx.indent);
      appendNullInputCheck(tmpVar, inputTmpVar, ctx, 0);
    }

    private void appendArrayInputCheck(String opName,
                                       String tmpVar,
                                       TranslationContext ctx) {
      // Checks the type of tmpVar itself, without the null handling of the other overload.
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

    private void appendStringInputCheck(String opName,
                                        String tmpVar1,
                                        String tmpVar2,
                                        String tmpVar3,
                                        int indent,
                                        boolean allowNull) {
      // With allowNull, each operand may be null or a string; otherwise each must be a string.
      // tmpVar3 is optional and is skipped when null.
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

    /**
     * Defaults to requiring a non-negative number.
     */
    private void appendIntegerInputCheck(String opName, String tmpVar, int indent) {
      appendIntegerInputCheck(opName, tmpVar, indent, true, false);
    }

    private void appendIntegerInputCheck(String opName,
                                         String tmpVar,
                                         int indent,
                                         boolean nonNegative,
                                         boolean nonZero) {
      sql.append("check " +
          "'").append(tmpVar).append(" != null && ")
          .append(tmpVar).append(".type() == \"number\"");
      // Builds the range test from the flags. Both flags give "> 0", nonZero alone gives "!= 0",
      // nonNegative alone gives ">= 0", and neither gives only the null and number checks.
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
      String childTmpVar = ctx.childTmpVars.get(childIdx);
      if (childTmpVar != null) {
        if (forceTmpVar) {
          sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
        }
        sql.append(childTmpVar);
      }
      else {
        if (forceTmpVar) {
          if (child.getExpressionType() == MongoExpression.ExpressionType.LITERAL
              || child.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
            sql.append(jtOp != null ? jtOp : "set")
                .append(" '").append(ctx.tmpVar).append("' = PATH '");
          }
          else {
            // A non-simple child is first materialised into its own tmp var. That var is recorded
            // under childIdx so later visits of the same child reuse it instead of translating
            // again.
            childTmpVar = reserveTmpVar(ctx, true);
            ctx.childTmpVars.put(childIdx, childTmpVar);
            sql.append("set '").append(childTmpVar).append("' = PATH '");
          }
        }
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
              break;
          }
          if (!isSimpleExpression(child, false, parentCtx.isInPredicate)) {
            if (first) {
              first = false;
              reserveTmpVar(parentCtx);
            }
            else {
              sql.append(",");
              appendNewline(parentCtx.indent);
            }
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
        String result;
        int originalIndent = -1;
        // The indent override is put back only in the newLineAfter branch below.
        if (indentOverride >= 0) {
          originalIndent = parentCtx.indent;
          parentCtx.indent = indentOverride;
        }
        if (newlineBefore) {
          sql.append(",");
          appendNewline(parentCtx.indent);
        }
        // The first reuse var passed in sticks to the parent context; later calls do not replace
        // it.
        if (reuseTmpVar != null && parentCtx.reuseTmpVar == null)
          parentCtx.reuseTmpVar = reuseTmpVar;
        // A simple child is assigned straight to a tmp var as a PATH. That is either the given
        // reuse var or a newly reserved one. A non-simple child is translated and yields its own
        // tmp var.
        if (!forceNonSimple &&
            isSimpleExpression(child, false, parentCtx.isInPredicate)) {
          String childTmpVar = (reuseTmpVar != null) ? reuseTmpVar :
                                                       reserveTmpVar(parentCtx, true);
          sql.append("set '").append(childTmpVar).append("' = ");
          appendChildAsPath(child);
          // A negative childIdx means the tmp var is returned but not recorded for the parent.
          if (childIdx >= 0)
            parentCtx.childTmpVars.put(childIdx, childTmpVar);
          result = childTmpVar;
        }
        else {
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

    private void appendBooleanOperand(MongoExpression child, int childIdx,
                                      TranslationContext ctx)
      throws MongoSodaException {
        appendBooleanOperand(child, childIdx, ctx, true);
    }

    /**
     * Before 23ai, a child already held in a tmp var is compared with "== true". A non-literal,
     * non-path child without a tmp var is emitted as it stands. Literals, paths and, from 23ai on,
     * tmp vars are coerced with toBoolean(..., "lax") == true.
     */
    private void appendBooleanOperand(MongoExpression child, int childIdx,
                                      TranslationContext ctx,
                                      boolean parentheses)
      throws MongoSodaException {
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
          visitChild(child, childIdx, ctx, parentheses);
        }
        else {
          if (parentheses)
            sql.append("(");
          sql.append("toBoolean(");
          visitChild(child, childIdx, ctx, parentheses);
          sql.append(", \"lax\") == true");
          if (parentheses)
            sql.append(")");
        }
    }

    /**
     * Returns true only when some child was put in a tmp var and this expression is itself simple.
     * In that case a "set 'tmp' = PATH '" has been opened, and doPostVisit must be called to close
     * the quote.
     */
    private boolean doPreVisit(MongoExpression expr, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression[] children = expr.getChildExpressions();
      setChildrenTmpVars(children, ctx);
      boolean postVisitRequired = false;
      // The comma continues the list of tmp var assignments that setChildrenTmpVars started.
      if (!ctx.allChildrenSimple()) {
        sql.append(",");
        appendNewline(ctx.indent);
        if (isSimpleExpression(expr, true, ctx)) {
          postVisitRequired = true;
          sql.append("set '" ).append( ctx.tmpVar).append( "' = PATH '");
        }
      }
      return postVisitRequired;
    }

    private void doPostVisit() {
      sql.append("'");
    }

    private void appendChildAsPath(MongoExpression child) throws MongoSodaException {
      appendChildAsPath(child, -1, null);
    }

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
     * Searches this context and then each parent in turn, so an inner binding hides an outer one
     * with the same name. Returns null if no context defines it, or if ctx is null.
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

    private void addExprVar(String name, String value, TranslationContext ctx)
        throws MongoSodaException {
      // The name is validated even when ctx is null, and in that case nothing is stored.
      validateVarName(name);
      if (ctx != null) {
        if (ctx.exprVarsMap == null) {
          ctx.exprVarsMap = new HashMap<>();
        }
        ctx.exprVarsMap.put(name, value);
      }
    }

    /**
     * Accepts a name only if its first character is a lowercase ASCII letter and every later ASCII
     * character is a letter, digit or underscore. Code points above 0x7f pass at any position,
     * including the first. So "total_1" and "éx" are accepted, while "Ab", "_x" and "a-b" throw
     * RR_INVALID_VAR_NAME.
     */
    private void validateVarName(String name) throws MongoSodaException {
      // verify each character in the string meets the valid requirements
      // for internal variables
      // must begin with [a-z]
      // can contain: [a-z], [A-Z], [_], [0-9]
      for (int i = 0; i < name.length(); ) {
        // Steps by code point rather than by char, so a surrogate pair is checked once as a single
        // character above 0x7f.
        int cp = name.codePointAt(i);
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
      // The SQL block comment marks where an operator's generated text starts, matching
      // endOpComment.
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
     * These array operators evaluate expressions per element, so their children cannot be
     * pre-resolved into tmp vars.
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

  private void appendToDateTime(String inputVar) {
    sql.append("toDateTime(").append(inputVar).append(")");
  }

  public static OracleJsonValue convertBsonValueToOsonValue(BsonValue value,
                                                     MongoSodaHandler handler)
      throws MongoSodaException {
    try {
      // Documents convert directly. Any other value is wrapped as field "x" of a one-field
      // document so the document converter can be used, and that field is read back.
      // OracleException is rethrown as MongoSodaException.
      if (value.isDocument()) {
        BsonDocument bsonValueDocument = value.asDocument();
        OracleDocument valueDoc = handler.bsonToOsonDocument(
            bsonValueDocument, null, false);
        return valueDoc.getContentAs(OracleJsonValue.class);
      }
      else {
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
