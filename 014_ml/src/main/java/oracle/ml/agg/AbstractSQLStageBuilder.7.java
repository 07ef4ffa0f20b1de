package oracle.ml.agg;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSwitchOp;

/**
 * Base for builders that emit SQL into the shared sql buffer. Every translator appends to it, so
 * output order is call order.
 */
public abstract class AbstractSQLStageBuilder {
  protected MongoSodaHandler handler;

  // output for SQL generation - SQL statement is accumulated here
  protected StringBuilder  sql;


  /**
   * Translates Mongo expressions by appending text to the enclosing builder's sql buffer. A child
   * must be visited at the exact point where its text belongs.
   */
  private class MongoExpressionSqlTranslator {

    // MongoDB expression translation context
    private class TranslationContext {

      // parent translation context
      private TranslationContext  parent;

      // expression being translated
      private MongoExpression     expr;

      // indent level
      private int indent;

      // temp variable representing translation of the current expression
      private String tmpVar;

      // temp variables representing translations of child expressions
      private Map<Integer, String> childTmpVars;
      
      // reuse a preallocated tmpVar if possible
      private String reuseTmpVar;
      
      // keep track of the temp variables and the expressions for the same
      private Map<String,String> exprVarsMap;

      // type of the expression
      private BindType bindType;

      // whether the expression was used in a predicate expression
      private boolean isInPredicate = false;

      // Are all child expressions 'simple'?
      private boolean allChildrenSimple() {
        // A null map counts the same as an empty one: no child needed its own temp variable.
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }
    
    /**
     * Reserves one temp variable and assigns it a random value. The operator has no children to
     * visit.
     */
    private void translateRandOp(MongoRandOp randOp, TranslationContext ctx) throws MongoSodaException {
      final String tmpVar = reserveTmpVar(ctx);
      sql.append("set '").append(tmpVar).append("' = dbms_random.value()");
    }
    
    private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = setOp.getChildExpressions();
      switch (setOp.getOpType()) {
      // Intersection reserves no temp variable. The call text is written inline in place.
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
        // With a single operand, the elements of that operand are added to a fresh array. The
        // trailing [*] iterates them.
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
      case SET_DIFFERENCE:
        // Set difference is only emitted when preview features are allowed. Otherwise it is
        // rejected like an unknown operator.
        if (!(handler.getManager().getContext().getConfiguration().allowPreview())) {
          throw exprNotSupported(setOp);
        }
        String tmpVar1 = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar1).append("' = PATH '");
        // Only the first two operands are read. The second one's elements are subtracted from the
        // same temp variable the first one filled.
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

    private void translateCondOp(MongoCondOp condOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = condOp.getChildExpressions();
      MongoExpression.ExpressionType type = children[0].getExpressionType();
      // A literal or path operand is written as the condition directly. Any other operand is
      // wrapped in an exists filter "@?(...)".
      boolean toBoolean = (type == MongoExpression.ExpressionType.LITERAL || type == MongoExpression.ExpressionType.PATH_EXPR) ? true : false;
      sql.append(toBoolean ? "case when '" : "case when '@?(");
      appendBooleanOperand(children[0], 0, ctx, false);
      sql.append(toBoolean ? "'" : ")'");
      appendNewline(ctx.indent);
      sql.append("then (");
      // Indent is raised for the branches and lowered after " end", so it must stay balanced even
      // when there is no else.
      ctx.indent++;
      final String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);
      sql.append(")");
      // If the caller gave no temp variable, the then branch's variable becomes this expression's
      // result.
      if (ctx.tmpVar == null) {
    	  ctx.tmpVar = thenTmpVar;
      }
      if (children.length > 2) {
    	  appendNewline(ctx.indent - 1);
    	  sql.append("else (");
    	  // Passing thenTmpVar makes the else branch write the same variable, so either branch
    	  // leaves the result in one place.
    	  appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
    	  sql.append(")");
      }
      
      sql.append(" end");
      ctx.indent--;
    }
    
    private void translateSwitchOp(MongoSwitchOp switchOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = switchOp.getChildExpressions();
      // Children alternate case and then, and the last one is the default. For example, 5 children
      // give the pairs (0,1) and (2,3) plus default 4.
      MongoExpression defaultExpr = children[children.length - 1];
      String tmpVar = reserveTmpVar(ctx);
      beginOpComment("$switch", false, true, ctx.indent);
      for(int i=0; i < children.length - 1; i = i + 2) {
	      sql.append((i==0) ? "case when '" : "     when '");
	      visitChild(children[i], i, ctx);
	      // A case child that produced a temp variable is tested against true, not used as a raw
	      // condition.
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
        sql.append(" end");
      }
      endOpComment("$switch", true, false, ctx.indent);
    }
    
    private void toDatatype(MongoExpression inputExpr, String toFunc, TranslationContext ctx, String type,
    		MongoConvertOp.ConvertLiterals toExpr) throws MongoSodaException {
    	String tmpVar = reserveTmpVar(ctx);
    	// Two variables are reserved: tmpVar holds the result and inputVar holds the evaluated
    	// input. The checks below read inputVar before the final assignment.
    	final String inputVar = reserveTmpVar(ctx, true);
    	appendGetInput(inputExpr, inputVar, ctx);
    	appendSpecialChecksForConversions(inputVar, ctx, tmpVar, toExpr);
    	sql.append("set '").append(tmpVar).append("' = PATH '");
    	sql.append(toFunc).append(inputVar).append(type);
    	// Only STRING closes a trailing block here. This matches the extra ") end" that
    	// appendCases also limits to STRING.
    	if(toExpr == MongoConvertOp.ConvertLiterals.STRING)
    		sql.append(") end");
    }
    
    private void appendCases(String tmpVar, String toFunc, TranslationContext ctx, String additionalArg,
    		String inputVar, String toVar, MongoConvertOp.ConvertLiterals dataType, int numericIdentifier,
    		MongoExpression onNullExpr, MongoExpression formatExpr, String formatVar, String datatypeOfInputVar) throws MongoSodaException {
    	appendNewline(ctx.indent + 2);
    	// The branch matches either the type name or its numeric code. For DOUBLE, that means
    	// toVar == "double" or toVar == the given numericIdentifier.
    	sql.append("when '"). append(toVar).append(" == \"").append(dataType.getName())
    	   .append("\" || ").append(toVar).append(" == ").append(numericIdentifier).append("'");
    	appendNewline(ctx.indent + 2);
    	sql.append("then ( ");
    	appendNewline(ctx.indent + 3);
    	switch(dataType) {
    	// INT has no break, so it falls through. INT input gets both the timestamp check and the
    	// id check that DOUBLE, LONG and DECIMAL get.
    	case INT:
    		 // check that input is not a timestamp data
    		sql.append("check '").append(datatypeOfInputVar)
			   .append(" != \"timestamp with time zone\"' else '")
    		   .append(MongoMessage.PSH_INVALID_INPUT.get("date")).append("',");
    		appendNewline(ctx.indent + 3);
    	case DOUBLE:
    	case LONG:
    	case DECIMAL:
    		// check that the input is not Object Id
    		sql.append("check '").append(datatypeOfInputVar)
			   .append(" != \"id\"' else '")
			   .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("',");
			appendNewline(ctx.indent + 3);
    		break;
    	case DATE:
    	    // input cannot be an Number - integer
    		sql.append("check '").append(datatypeOfInputVar)
   			   .append(" != \"int\"' else '")
   			   .append(MongoMessage.PSH_INVALID_INPUT.get("integer")).append("',");
    		appendNewline(ctx.indent + 3);
    		break;
    	// A string input must be 24 characters long. An id input must be 12 long. Any other input
    	// must not be binary.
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
    		// The null check is added only when no onNull expression is given. Line 321 closes the
    		// branch under the same condition.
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
      	    	// With a format other than "hex", id and binary inputs are rejected.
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
    	case BINDATA:
    		 // A string input must come with a format.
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
	       		// Only "base64" and "uuid" are accepted formats. "uuid" passes "id" as the second
	       		// argument, while everything else passes "base64".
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
	 		    // Both BINDATA paths break after writing their own assignment. This skips the
	 		    // shared assignment below.
	 		    break;
     	    }else {
     	       // input can be a string or OID - first bracket check ends
     	    	appendNewline(ctx.indent + 3);
     		    // With no format given, the conversion defaults to "base64".
     		    sql.append("set '").append(tmpVar).append("' = PATH '")
     		       .append(toFunc).append(inputVar)
     		       .append(", \"base64\"").append(")'");
     		    break;
     	   }
    	}
    	// BINDATA already wrote its assignment inside the switch, so it must not get a second one.
    	if(dataType != MongoConvertOp.ConvertLiterals.BINDATA) {
    	   sql.append("set '").append(tmpVar).append("' = PATH '")
		      	  .append(toFunc).append(inputVar).append(additionalArg);
    	}
    	appendNewline(ctx.indent + 2);
    	if(onNullExpr == null && dataType == MongoConvertOp.ConvertLiterals.STRING)
    		sql.append(") end");
     	sql.append(") "); /* end of case part */
      	appendNewline(ctx.indent);

    }

  }

}
