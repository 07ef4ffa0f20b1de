package oracle.ml.agg;

import jakarta.json.JsonObject;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonFactory;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Builds one SQL statement in sql as a chain of WITH blocks named "Q1", "Q2" and so on, collecting
 * the statement binders in bindValues as it goes.
 */
public abstract class AbstractSQLStageBuilder {
	/**
	 * Holds the outcome of adding a stage, with the reason describing a failure.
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

	protected static String WITHPREFIX = "Q";
	protected static String SUBQUERY_ALIAS = "q";
	protected static String JSON_COLUMN_NAME = "DATA";
	protected static String ID_COLUMN_NAME = "ID";
    protected static final OracleJsonFactory FACTORY = new OracleJsonFactory();
	protected MongoSodaHandler handler;
	protected StringBuilder sql;
	private MongoExpressionSqlTranslator expressionTranslator;
	        
    protected int queryCount;

	protected List<StatementBinder> bindValues;

	protected final boolean allowBinds;
	

	protected boolean prevHasId = false;
	/* ==========================================================================================================
	   JSON Transform set / assign
	   ========================================================================================================== */

	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign,
			String ...lhs) {
		AddStageResult result;
		
		// A simple expression is written inline as PATH '<expr>'. Otherwise the translated output
		// is emitted first and a separate set/assign operation reads PATH '$tmp'. That order must
		// be kept, because the second operation refers to $tmp.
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
            sql.append(",");
            appendNewline(2);
            sql.append((assign) ? "assign " : "set ");
            
            appendPathAsLiteral(lhs);
            sql.append(" = PATH '$tmp'");
            
		}
		return result;
	}
	
	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String tmpVar)
	{
		// Passes a null lhs, so only the tmpVar target is used.
		return appendJsonTransformSet(rhs, assign, null, tmpVar);
	}
	
	private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign,
			Collection<String> lhs, String tmpVar) {
		AddStageResult result;
		
		if (isSimpleExpression(rhs))
		{
            sql.append((assign) ? "assign " : "set ");
            // A non-null tmpVar takes precedence over lhs. It is written as a quoted variable name
            // rather than as a path, and without escaping.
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

	
	private void appendPassingClause(List<ExpressionBind> exprBindValues,
			int indent) throws MongoSodaException {
		
		// A null or empty list emits no passing clause at all.
		if (exprBindValues == null || exprBindValues.isEmpty())
			return;
		
		appendNewline(indent);
		sql.append("passing ");

		// Bind names are 1-based and follow list order: "b1", "b2", and so on. The first bind
		// stays on the passing line, and later ones go on new lines one level deeper.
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
			String hex = Integer.toHexString(c).toUpperCase();
			sql.append("\\u");
			// Pads to exactly four hex digits, so "E9" gets two leading zeros.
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
			// Only code points 31 through 127 are copied as is, apart from double quote, single
			// quote, backslash and backtick. Everything else goes through appendEscapedChar.
			// Escaping the single quote is what lets the result sit inside a '...' SQL literal, as
			// appendPathAsLiteral does.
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
	 * For example ["a", "b c"] gives $."a"."b c", and the literal form wraps that in single
	 * quotes.
	 */
	protected void appendPathInLiteral(String ...path) {
		sql.append("$");
		for (String s : path) {
			sql.append(".");
			appendQuotedPathIdentifier(s);
		}
	}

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

		StringBuilder result = null;
		int cp;
		// The builder is created only at the first single quote, with the prefix before it copied
		// once. A string without quotes is returned as the same instance, and the empty string is
		// returned unchanged.
		for (int i = 0; i < userInput.length(); i += Character.charCount(cp)) {
			cp = userInput.codePointAt(i);
			if (cp == '\'') {
				if (result == null) {
					result = new StringBuilder(userInput.length() + 2);
					result.append(userInput, 0, i);
				}
				// The quote is appended here and again at line 333, which doubles it. For example
				// "it's" becomes "it''s".
				result.appendCodePoint(cp);
			} else if (cp > 127) {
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
	
	/**
	 * Indexing by char is enough here, because NUL and the double quote are both single-char code
	 * points.
	 */
	public static boolean isValidSqlQuotedIdentifier(String input) {
		//SQL quoted identifiers: Can't contain '\0' (0) or '"' (34).
		for (int i = 0; i < input.length(); i++) {
			int cp = input.codePointAt(i);
			if (cp == 0 || cp == 34)
				return false;
		}
		return true;
	}
	

    AddStageResult validateSqlQuotedIdentifier(String input) {
        return isValidSqlQuotedIdentifier(input) ? success() : failure(MongoMessage.PSH_BAD_QUOT_ID.get());
    }

	public boolean isTreatAvailable(MongoSodaHandler handler){
		
		int majorVersion = handler.getDbMajorVersion();
	    int minorVersion = handler.getDbMinorVersion();

		
		boolean supportsTreat = false;
		  
				
		// Every version except 23.2 at major 23, and everything above 23, counts as supporting
		// treat. For example 23.2 gives false, 23.4 gives true and 21.x gives false.
		if (majorVersion > 23 || (majorVersion == 23 && minorVersion != 2)) {
		    supportsTreat = true;
		   
		} 
		
		return (supportsTreat);
		
	}
	
	
	public boolean isNotMaterializedColumn(MongoSodaHandler handler){
		
		int majorVersion = handler.getDbMajorVersion();
	    int minorVersion = handler.getDbMinorVersion();

		
		boolean isNotMatColumn = false;
		  
				
		// This is the exact complement of isTreatAvailable for the same handler.
		if ((majorVersion < 23)||(majorVersion == 23 && minorVersion == 2)) {
			isNotMatColumn = true;
		   
		} 
		
		return (isNotMatColumn);
		
	}

    public boolean is23aiOrNewer(){    
        int majorVersion = handler.getDbMajorVersion();
        int minorVersion = handler.getDbMinorVersion();
      
        // True from 23.4 upward. It decides both the array wrapping of plain paths and whether
        // $arrayElemAt counts as simple.
        return (majorVersion > 23 || 
                    (majorVersion == 23 && minorVersion >= 4));
      
    } 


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
		OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);
		try 
		{
            boolean strictMode = handler.isCollectionJson23();

            AndORTree tree = AndORTree.createTree((JsonObject) odoc.getContentAs(JsonObject.class), strictMode, handler.isCollectionDualityViewBased());

            // generateJsonExists runs before hasFilterSpec is asked, so the where clause reflects
            // the generated predicates.
            tree.generateJsonExists();
            if ( tree.hasFilterSpec() ) {
	    	    appendNewline(indent);
	    	    sql.append("where ");
            

	    	
	    	    tree.appendFilterSpec(sql, false, columnName, (String)null,
	    			           isTreatAvailable(handler),
                               allowBinds, FACTORY); 

          
            }
            // This must follow the filter spec, because bindIdValues joins with " and " when a
            // filter was written and otherwise opens the where clause itself. The order by comes
            // after both.
            bindIdValues(tree, indent);
	    
	        if ( tree.hasOrderBy() ) {
	    	     appendNewline(indent);
	    	     sql.append("order by ");
	    	     tree.appendFilterSpecOrderBy(sql, columnName, null);
	        }
            
            // ID keys always get their own binders, but the filter tree's values are bound only
            // when allowBinds is set.
            if(allowBinds) {
                bindValues.add(new StatementBinder() {
                   @Override
                   public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
                        try {
                           // The tree binds its values starting after the given index and returns
                           // the new last index.
                           return tree.bind(stmt, index, null);
                        } catch (NumberFormatException nfe) {
                            /* an invalid value (e.g. {$numberDecimal:"a34"}) is only detected
                               while binding; report it as an SQLException */
                                throw new SQLException(nfe.getMessage());
                        }
					}
                });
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
        
        boolean first = true;
		// Each key adds one "?" and one binder. For example three keys give "ID" in (?, ?, ?).
		for( String key: tree.getKeys() ) {
            if(!first) {
                sql.append(", "); // comma separate each bind
            }
            sql.append("?");
            first = false;

			bindValues.add(new StatementBinder() {
				@Override
                public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
                    // The binder receives the last used parameter position and pre-increments it.
                    // So index 3 in sets parameter 4 and returns 4.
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
		// Only the first block opens the WITH clause; later blocks are separated by commas. The
		// count is raised before naming, so the first unnamed block is "Q1".
		if (queryCount == 0)
			sql.append("with \n");
		else
			sql.append(", \n");
		sql.append('"');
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
		// Leaves the block open; appendEndQuery writes the closing parenthesis.
		sql.append(") as (");
	}

	protected void appendEndQuery(boolean newline) {
		appendEndQuery(newline, false);
	}

	protected void appendEndQuery(boolean newline, boolean hasId) {
		if (newline)
			sql.append("\n");
		sql.append(")");
		// Records whether the block just closed carries an ID column, for the next stage to
		// consult.
		prevHasId = hasId;
	}


	protected void appendSelectFrom(int indent, BsonValue hint, int queryRef)
			throws MongoSodaException {
		appendNewline(indent);
		sql.append("select ");
		appendHint(hint);
		appendId(JSON_COLUMN_NAME);
		appendFromClause(indent, queryRef);
	}


	protected void appendFromClause(int indent) {
		// While block N is open, queryCount is already N, so this reads from the previous block.
		// For example, inside Q3 it emits from "Q2" q.
		appendFromClause(indent, queryCount-1);
	}

	protected void appendFromClause(int indent, int query) {
		// With indent 0, the from clause stays on the current line.
		if (indent > 0)
			appendNewline(indent);
		sql.append("from ");
		appendQueryNameAsId(query);
		sql.append(" ").append(SUBQUERY_ALIAS);
	}


	protected AddStageResult appendId(String identifier) {
		return appendId(identifier, sql);
	}


	/**
	 * The identifier is written raw between double quotes, so the validation above is what keeps
	 * it from ending the quoted name early. On failure nothing is appended and the failure result
	 * is returned to the caller.
	 */
	protected AddStageResult appendId(String identifier, StringBuilder builder) {
		AddStageResult result = validateSqlQuotedIdentifier(identifier);
		if (result.success())
			builder.append("\"").append(identifier).append("\"");
		return result;
	}

	protected void appendQueryNameAsId(int id) {
		sql.append("\"").append(WITHPREFIX).append(id).append("\"");
	}


	/**
	 * Names the block most recently opened, unlike appendFromClause(int), which names the previous
	 * one.
	 */
	protected void appendQueryNameAsId() {
		sql.append("\"").append(WITHPREFIX).append(queryCount).append("\"");
	}

	protected void appendNewline(int indent) {
		// Each indent level is two spaces.
		sql.append("\n");
		for (int i=0; i<indent; i++)
			sql.append("  ");
	}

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

	private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, boolean isInPredicate) {
		ExpressionType type = expr.getExpressionType();
		// Once a boolean or comparison operator is met, every descendant is checked under the
		// stricter predicate rules below.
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
			return false;
		}
		// Inside a predicate, array literals, object literals and $toString are also rejected.
		if (isInPredicate && !isAllowedInPredicate(expr))
			return false;
		// With selfOnly set, only this node is judged. Null children are skipped rather than
		// rejected.
		if (!selfOnly)
			for (MongoExpression e : expr.getChildExpressions())
				if (e != null && !isSimpleExpression(e, false, isInPredicate))
					return false;
		return true;
	}


	private boolean isAllowedInPredicate(MongoExpression expr) {
		ExpressionType type = expr.getExpressionType();
		if (   type == ExpressionType.ARRAY_EXPR
		        || type == ExpressionType.OBJ_EXPR
		        || (   MongoConvertOp.isConvertOp(type)
		                && expr.getOpType() == ExpressionType.TO_STRING)) {
			return false;
		}
		return true;
	}

	enum BindType {
		SQL,
		JSON
	}
	
	private static class ExpressionBind {
		BsonValue bindValue;
		BindType bindType;
        MongoExpression.ExpressionStaticType stype;

        ExpressionBind(BsonValue bindValue, BindType bindType, MongoExpression.ExpressionStaticType stype) {
			this.bindValue = bindValue;
			this.bindType = bindType;
            this.stype = stype;

		}
	}
	

	/**
	 * The index is the last parameter position already bound, and the return value is the last
	 * position after this binder's own binds.
	 */
	public interface StatementBinder {
		int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException, MongoSodaException;
	}
	
}
