package oracle.ml.agg;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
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
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {

    // Consolidated result of adding one stage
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

    // SQL text built for the aggregation pipeline
    protected StringBuilder sql;

    enum BindType {
        SQL,
        JSON
    }

    /**
     * One bound constant, with whether it binds as SQL or JSON and the static type of the
     * expression it came from.
     */
    private static class ExpressionBind {
        BsonValue bindValue;
        BindType bindType;
        MongoExpression.ExpressionStaticType stype;

        ExpressionBind(BsonValue bindValue, BindType bindType,
                MongoExpression.ExpressionStaticType stype) {
            this.bindValue = bindValue;
            this.bindType = bindType;
            this.stype = stype;
        }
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
            private boolean isInPredicate = false;

            /**
             * True when no child value was stored in a temporary variable.
             */
            private boolean allChildrenSimple() {
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }

        /**
         * Unlike translateExpr, this also clears the recorded bind values.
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

        private TranslationContext createNewContext(MongoExpression expr, TranslationContext parentCtx) {
            TranslationContext newCtx = new TranslationContext();
            newCtx.parent = parentCtx;
            newCtx.expr = expr;
            // A root context starts at the caller's indent and uses JSON binds, and its children
            // inherit both.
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
                    newCtx.tmpVar = parentCtx.reuseTmpVar;
                }
                // Propagate the bind type
                newCtx.bindType = parentCtx.bindType;
                // Once a context is inside a boolean or comparison operator, every descendant is
                // also marked as in a predicate. This makes array and object constructors wrap
                // themselves in a set ... = PATH statement.
                if (parentCtx.isInPredicate || (MongoBooleanOp.isBooleanOp(expr.getExpressionType()) ||
                        (MongoCompOp.isCompOp(expr.getExpressionType())))) {
                    newCtx.isInPredicate = true;
                }
            }
            // The newest context sits at the front of the deque, so getCurrentContext returns the
            // innermost expression being translated.
            contextStack.addFirst(newCtx);
            return newCtx;
        }

        private TranslationContext getCurrentContext() {
            return contextStack.peekFirst();
        }

        private TranslationContext removeCurrentContext() {
            return contextStack.removeFirst();
        }

        private String reserveTmpVar(TranslationContext ctx) {
            return reserveTmpVar(ctx, false);
        }

        /**
         * With local false, the context's own variable is returned if it is already set, possibly
         * one inherited from the parent's reuseTmpVar, so repeated calls for one context yield one
         * name. With local true a fresh name is always made and it is not stored on the context.
         */
        private String reserveTmpVar(TranslationContext ctx, boolean local) {
            if (!local && ctx.tmpVar != null) {
                return ctx.tmpVar;
            }

            // The first name has no suffix: counts 0, 1 and 2 give $tmp, $tmp1 and $tmp2.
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
            try {
                // The stack is replaced rather than reused because a thrown exception leaves
                // pushed contexts behind. Without this reset a stale context would become the
                // parent of the next root expression.
                contextStack = new ArrayDeque<TranslationContext>();
                // tmpCount restarts at zero for each expression, so temporaries are named $tmp,
                // $tmp1, $tmp2 and so on again on every call. Bind values are not cleared here and
                // keep numbering from where the previous call stopped until init runs.
                tmpCount = 0;
                translateExprInternal(expr);
            } catch (Exception e) {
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
            // The parent must be read before the new context is pushed, otherwise the node would
            // become its own parent.
            TranslationContext parentCtx = getCurrentContext();
            TranslationContext ctx = createNewContext(expr, parentCtx);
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
                throw exprNotSupported(expr);
            }

            // Post-visit work runs while this context is still on the stack, before it is popped
            // below.
            if (postVisitRequired) {
                doPostVisit();
            }
            // Popping here keeps the stack balanced for the caller's next child.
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
            // The operator name is preferred in the message. The expression type is used only when
            // the node has no operator.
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

            // May reuse a variable offered by the parent context.
            String tmpVar = reserveTmpVar(ctx);

            // The first vars.length children are the variable values, each held in its own fresh
            // temporary in child order. The last child is the "in" expression.
            List<String> localTmpVars = new ArrayList<>();
            // Generate local temporary names, set vars in JSON in child order
            for (int i = 0; i < vars.length; i++) {
                // Create a new tmp var for each variable
                String localTmpVar = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                localTmpVars.add(localTmpVar);
            }

            // Associate JSON var to the temporary variables holding the values
            for (int i = 0; i < vars.length; i++) {
                // Variables are registered only after every value has been emitted, so no value
                // expression can see a sibling variable of the same $let through this context.
                addExprVar(vars[i], localTmpVars.get(i), ctx);
            }

            // Write the output of the $let operator
            String inTmpVar = appendChildAsNewTmpVar(children[children.length - 1], children.length - 1, ctx, false, true);
            // The "in" result is evaluated after all variables are registered, then copied into
            // this operator's result variable.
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
            BsonValue value = literalOp.getValue();
            if (value.isNull()) { // null literal
                sql.append("null");
            } else {
                // Create the bind variable and record its value
                exprBindValues.add(new ExpressionBind(value, ctx.bindType, literalOp.returnType()));
                // The marker number equals the value's one-based position in exprBindValues, so
                // the third recorded value is written as $b3 and binds stay in marker order. Null
                // is written inline and takes no bind slot.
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
            String[] steps = pathExpr.getSteps();

            String var = pathExpr.getVariable();
            // getVariable() must not return null, since a switch on a null String throws
            // NullPointerException.
            switch(var) {
            case "ROOT":
                sql.append("$");
                break;
            case "CURRENT":
                // CURRENT falls back to the context item "$" when no enclosing operator has
                // rebound it.
                String current = lookupExprVar("CURRENT", ctx);
                if (current != null) {
                    sql.append(current);
                } else {
                    sql.append("$");
                }
                break;
            default:
                // Any other variable must be defined by an enclosing operator, and an unknown name
                // fails the whole translation.
                String varValue = lookupExprVar(var, ctx);
                if (varValue == null) {
                    throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get(new Object[]{"$$" + var}));
                }
                sql.append(varValue);
                break;
            }

            // Each step is appended after a dot as a quoted identifier, in the order given.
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

            MongoExpression[] children = accumulateOp.getChildExpressions();
            MongoStageGroup.MongoAccumulator accumulator = accumulateOp.getAccumulator();
            String tmpVar = reserveTmpVar(ctx);

            // Handle null literal.
            if (children[0].getExpressionType() == MongoExpression.ExpressionType.LITERAL &&
                ((MongoLiteralOp)children[0]).getValue().isNull()) {

                // A null literal input short-circuits without emitting the child: $sum yields 0
                // and every other accumulator yields null.
                sql.append("set '").append(tmpVar).append("' = PATH '");
                sql.append(accumulator == MongoStageGroup.MongoAccumulator.$sum ? "0'" : "null'");
                return;
            }

            visitChild(children[0], 0, ctx, false, true);
            // [*] unwraps the array so the item method that follows applies to its elements.
            sql.append("[*]");
            switch (accumulator) {
            case $avg:
                sql.append(".avg()'");
                break;
            case $max:
                sql.append(".max()'");
                break;
            // Each suffix below also closes the single-quoted path text.
            case $min:
                // Filter out the null values before taking the minimum
                sql.append("?(@ != null).min()'");
                break;
            case $sum:
                // An empty or all-null array gives a null sum. The appended case statement
                // replaces it with 0, the initial value of $sum.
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
                String tmpVar = reserveTmpVar(ctx);
                sql.append("set '").append(tmpVar).append("' = PATH '");
            }
            // Outside a predicate the constructor is emitted bare. Inside one it is assigned to a
            // temporary, and the closing text must then also end the quote opened above.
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

            int i = 0;

            // Add Path if in a predicate
            if (ctx.isInPredicate) {
                String tmpVar = reserveTmpVar(ctx);
                sql.append("set '").append(tmpVar).append("' = PATH '");
            }
            sql.append("newObject(");
            // Entries are emitted as alternating key and value arguments. The counter i serves
            // only to place commas and as the child index.
            for (Map.Entry<String, MongoExpression> entry : objExpr.getEntries()) {
                if (i > 0) {
                    sql.append(",");
                }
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

            // Each member of the input object becomes an object holding its key under "k" and its
            // value under "v".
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
            // The result may reuse a variable offered by the parent. The input and the converted
            // object always get fresh temporaries, so they never overwrite it.
            String result = reserveTmpVar(ctx);
            String inputDate = reserveTmpVar(ctx, true);
            String dateToObjResult = reserveTmpVar(ctx, true);

            // The input expression is evaluated once into its own temporary, so the null and type
            // checks below test one value.
            sql.append("set '").append(inputDate).append("' = PATH '");
            visitChild(dateExpr, 0, ctx);
            sql.append("',");
            appendNewline(ctx.indent);
            // With checkForNull, a null or missing input yields null and skips the type check and
            // conversion. The else branch opened here is closed by ") end" at the end.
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
            sql.append("set '").append(result).append("' = PATH '");
            // In the null-checked branch, a missing part of the converted object becomes 0 rather
            // than null.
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
            // Null is an accepted type here, so without checkForNull a null input still passes
            // this check.
            sql.append("check '").append(inputTmpVar)
                .append(".type() in (\"null\", \"date\", \"timestamp\", \"timestamp with time zone\", \"binary\")'")
                .append("  else '");
            // The error message is written into the SQL text as the check's else literal, naming
            // the operator with a leading "$".
            sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get(new Object[]{"$" + opr}));
            sql.append("',");
            appendNewline(ctx.indent);
        }
    }

}
