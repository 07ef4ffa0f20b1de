package oracle.ml.agg;

import java.util.Map;
import java.util.Set;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {
	
    /**
     * Every translate method appends to this one buffer, so the order of calls is the order of the
     * generated SQL.
     */
    protected StringBuilder sql;

	    private class MongoExpressionSqlTranslator {
            /**
             * Per-expression state while emitting SQL: the temp vars reserved for this expression
             * and its children, plus indent and binding information.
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
            // Whether is being processed in a predicate (AND/OR)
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
            // Arguments sit at fixed positions. Index 1 is not read here, and entries 2, 4 and 5
            // may be null when the operator omits them.
            MongoExpression inputExpr = convertOp.getChildExpressions()[0];
            MongoExpression onNullExpr = convertOp.getChildExpressions()[2];
            MongoExpression convToExpr = convertOp.getChildExpressions()[3];
            MongoExpression convToSubtypeExpr = convertOp.getChildExpressions()[4];
            MongoExpression formatExpr=convertOp.getChildExpressions()[5];
            String tmpVar, localTmpVar, inputVar, datatypeOfInputVar, datatypeOfToVar;
            String toVar, subTypeVar, formatVar;
            switch (convertOp.getOpType()) {

                case IS_NUMBER:
                    // The result of IS_NUMBER replaces the input value held in this temp var.
                    tmpVar = reserveTmpVar(ctx);

                    sql.append("set '").append(tmpVar).append("' = ");
                    appendChildAsPath(inputExpr, 0, ctx);
                    sql.append(",");
                    appendNewline(ctx.indent);

                    // Only the number, double and float types count as numeric. Strings holding
                    // digits yield false.
                    sql.append("case when '$?(").append(tmpVar).
                            append(".type() in (\"number\", \"double\", \"float\"))'");
                    appendNewline(ctx.indent);
                    // The JSON boolean literal syntax depends on the database version. 23ai and
                    // newer use a PATH literal, and older versions use json_scalar.
                    sql.append("then (set '").append(tmpVar).append(is23aiOrNewer()?"' = PATH 'true')":"' = json_scalar(true))");
                    appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar).append(is23aiOrNewer()?"' = PATH 'false') end":"' = json_scalar(false)) end");
                    break;

                case TO_BOOL:
                    // All $toXxx operators and $convert require 23.8 or newer. IS_NUMBER and TYPE
                    // are emitted for any version.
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

                case TYPE:
                    tmpVar = reserveTmpVar(ctx);
                    localTmpVar = reserveTmpVar(ctx, true);
                    sql.append("set '").append(localTmpVar).append("' = PATH '");
                    visitChild(inputExpr, 0, ctx);
                sql.append("',");
                appendNewline(ctx.indent);
                    // Maps type2() names to Mongo type names. For example "boolean" becomes "bool"
                    // and "float" becomes "double". Any name not listed passes through unchanged.
                    sql.append("set '").append(tmpVar).append("' = PATH 'decode(type2(").append(localTmpVar).append("),\"boolean\",\"bool\",");
                appendNewline(ctx.indent + 1);
                    // An id value of exactly 12 bytes is reported as objectId. An id of any other
                    // length is reported as binData.
                    sql.append("\"id\", decode(length(").append(localTmpVar).append(", \"bytes\"), 12, \"objectId\",\"binData\"),");
                appendNewline(ctx.indent + 1);
                    sql.append("\"float\", \"double\", \"daysecondInterval\", \"string\",");
                appendNewline(ctx.indent + 1);
                    sql.append("\"yearmonthInterval\", \"string\", \"timestamp\", \"date\",");
                appendNewline(ctx.indent + 1);
                    sql.append("\"binary\", \"binData\", \"timestamp with time zone\", \"date\", type2(")
                            .append(localTmpVar).append("))'");
                   break;

                    case CONVERT:
                        if (!isMajor23Minor8OrNewer()) {
                            throw exprNotSupported(convertOp);
            }
                        tmpVar = reserveTmpVar(ctx);
                        inputVar = "$inputVar";
                        toVar = "$toVar";
                        datatypeOfToVar = "$datatypeOfToVar";
                        datatypeOfInputVar = "$datatypeOfInputVar";
                        // These stay null unless the matching expression exists. They are only
                        // appended inside the same null checks below.
                        formatVar = null;
                        subTypeVar = null;

                        if (formatExpr != null) {
                            formatVar = "$formatVar";
            }
                        if (convToSubtypeExpr != null) {
                            subTypeVar = "$subTypeVar";
        }
                        appendGetInput(inputExpr, inputVar, ctx);
                        // A null or missing input takes the onNull value and skips the conversion
                        // entirely. Without onNullExpr, such input goes straight to the type
                        // checks and conversion.
                        if (onNullExpr != null) {
                            sql.append("case when '").append(inputVar).append(" == null ").append(
                                    "|| !exists(").append(inputVar).append(".asis())'");
                            appendNewline(ctx.indent);
                            sql.append("then ( set '").append(tmpVar).append("' = path '");
                            visitChild(onNullExpr, 1, ctx);
                            sql.append("')");
                            appendNewline(ctx.indent);
                            sql.append("else (");
    }
                        // The "to" argument may be a document with a type field or the type
                        // itself. Coalesce takes to.type when present and falls back to the value
                        // of "to".
                        sql.append("set '").append(toVar).append("' = PATH 'coalesce(");
                        visitChild(convToExpr, 2, ctx);
                        sql.append(".type, ");
                        // The "to" expression is emitted twice, once for its type field and once
                        // as the fallback.
                        visitChild(convToExpr, 2, ctx);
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
                            visitChild(formatExpr, 3, ctx);
                            sql.append("',");
    appendNewline(ctx.indent);
                            // Only base64, uuid and hex are accepted as formats. Any other value
                            // stops the query with the invalid-format message.
                            sql.append("check '").append(formatVar).append(" == \"base64\" || ").append(formatVar).append(" == \"uuid\" || ").append(formatVar).append(" == \"hex\"' else '").append(MongoMessage.PSH_INVALID_FORMAT.get()).append("',");
        appendNewline(ctx.indent);
                        }
                        if (convToSubtypeExpr != null) {
                            sql.append("set '").append(subTypeVar).append("' = PATH '");
                            visitChild(convToSubtypeExpr, 4, ctx);
                            sql.append("',");
        appendNewline(ctx.indent);
                            // Only subtype 0 or 4 is accepted.
                            sql.append("check '").append(subTypeVar).append(" == 0 || ").append(subTypeVar).append(" == 4' else '").append(MongoMessage.PSH_INVALID_SUBTYPE.get()).append("',");
        appendNewline(ctx.indent);
                            if (formatExpr != null) {
                                // Both must agree: format "uuid" requires subtype 4, and subtype 4
                                // requires format "uuid". Any other format must use subtype 0.
                                sql.append("check '(").append(formatVar).append(" != \"uuid\" && ").append(subTypeVar).append(" != 4) || (").append(formatVar).append(" == \"uuid\" && ").append(subTypeVar).append(" == 4)' else '").append(MongoMessage.PSH_SUBTYPE_CONSTRAINT.get()).append("',");
            appendNewline(ctx.indent);
        }
                        }

                        // After coalescing, the target must be a type name (string) or a numeric
                        // type code (int). Any other kind fails here, before any case arm runs.
                        sql.append("check '").append(datatypeOfToVar).append(" == \"string\" || ").append(
                                datatypeOfToVar).append(" == \"int\"' else '").append(
                                MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(
                                        new Object[] {"to/to.type"})).append("',");
                        appendNewline(ctx.indent+1);
                        sql.append("case ");
                        // Each arm pairs a type name with its numeric BSON type code, for example
                        // "string" with 2 and "int" with 16, so either form of "to" selects the
                        // same conversion.
                        appendCases(tmpVar, "string(", ctx, ")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.STRING, 2, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar, "toBoolean(", ctx, ", \"lax\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.BOOL, 8, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toDateTime(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DATE, 9, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toInteger(", ctx, ", \"int\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.INT, 16, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toInteger(", ctx, ", \"long\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.LONG, 18, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toDouble(", ctx, ", \"millis\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.DOUBLE, 1, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toDecimal(", ctx, ")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.DECIMAL, 19, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toBinary(", ctx, ", \"id\")'", inputVar, toVar,  MongoConvertOp.ConvertLiterals.OBJECTID, 7, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        appendCases(tmpVar,"toBinary(", ctx, null, inputVar, toVar, MongoConvertOp.ConvertLiterals.BINDATA, 5, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                        // No case arm matched, so this check always fails ('1 == 2') and reports
                        // the unsupported "to" value instead of yielding nothing.
                        sql.append("  else (").append("check '1 == 2' else '")
                                .append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(
                                        new Object[]{"to/to.type"}))
                                .append("')");
                        // Closes the "else (" opened for the on-null branch. It must stay paired
                        // with that opening, which is only emitted when onNullExpr is present.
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
	     * Emits a set of the input into inputVar with a trailing comma, so another clause must
	     * always follow it.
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
         * Emits the extra input checks a target type needs before conversion. Each check ends with
         * a comma, and types with no extra rules emit nothing.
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
                            append(MongoMessage.PSH_INVALID_INPUT.get("binData")).
                            append("',");
                    appendNewline(ctx.indent);
                    break;
                // ObjectId input is checked by kind. A string must be 24 characters, an id value
                // must be 12 bytes, and binary input is rejected.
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
                case STRING:
                    appendNullInputCheck(tmpVar, inputVar, ctx, 4);
                    break;
                default:
                    break;
            }
        }
    /**
     * Translates $mergeObjects into a new object built in a temp var.
     */
    private void translateMergeObj(MongoMergeObjectOp mergeObj,
	                                 TranslationContext ctx)throws MongoSodaException{
            MongoExpression[] children = mergeObj.getChildExpressions();
        String tmpVar=reserveTmpVar(ctx);
        // Starts from an empty object and merges each child in argument order. "ignore on empty"
        // lets a child that yields nothing leave the object unchanged.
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
     * Translates $sortArray. Children[0] is the array to sort. sortBy is either a number that
     * sorts whole elements or a document of field-to-direction pairs.
     */
    private void translateSortArrayOp(MongoSortArrayOp sortArrayOp,
                                      TranslationContext ctx)
                throws MongoSodaException{
        MongoExpression[] children = sortArrayOp.getChildExpressions();
        BsonValue sortBy = sortArrayOp.getSortBy();
        
        String tmpVar = reserveTmpVar(ctx);

        sql.append("set '").append(tmpVar).append("' = ");
                appendChildAsPath(children[0], 0, ctx);
        sql.append(",");
        appendNewline(ctx.indent);

        sql.append("sort '").append(tmpVar).append("' ");

        if(BsonJsonUtils.isNumber(sortBy)) {
            // The int value of the sort spec decides direction: positive means ascending, and zero
            // or negative means descending. For example, 0.5 truncates to 0 and sorts descending.
            sql.append((BsonJsonUtils.asNumber(sortBy).intValue()>0)?"asc":"desc");
        } else {
            sql.append("order by ");

            Set<Map.Entry<String, BsonValue>> sortEntries = sortBy.asDocument().entrySet();
            boolean first = true;
            for(Map.Entry<String, BsonValue> p:sortEntries){
                String sortFld = p.getKey();
                // Fields are emitted in the document's entry order, which sets their sort
                // priority. Each field uses the same positive-means-ascending rule.
                boolean isAsc = BsonJsonUtils.asNumber(p.getValue()).intValue()>0;
                if(first){
                    first=false;
                }else{
                    sql.append(", ");
                }
                // Single quotes in the field name are doubled so the name stays inside the SQL
                // string literal. For example, a'b becomes '$.a''b'.
                sql.append("'$.").append(sortFld.replace("'", "''")).append(isAsc?"' asc":"' desc");
                            }
                    }
        
        // The missing/empty handling clause is only emitted for 23ai and newer.
        if(is23aiOrNewer()){
            sql.append(" null on missing ignore on empty");
                }
        
    }
    }
	    
	    
	}
