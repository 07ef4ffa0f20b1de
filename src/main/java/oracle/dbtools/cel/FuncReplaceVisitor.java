/*
 * Translates a parsed CEL expression tree into the text of a SQL expression that calls PL/SQL
 * helpers, returning that text from the visit of the root. Each visit method builds a string from
 * the strings its children return, so the text grows upward from literals and identifiers through
 * multiplication, addition, relation and AND/OR to expr. The constructor flags fix, for the life
 * of the instance, the quoting depth of string literals, whether request/resource paths are
 * checked, and whether version-1 operands starting with "resource" get wrapped in to_char. The one
 * mutable field, isListLit, is set while a list literal's elements are visited, so string literals
 * inside lists get one more level of quote doubling.
 */
package oracle.dbtools.cel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class FuncReplaceVisitor extends CelBaseVisitor<Object> {

    /**
     * When true, every quote the visitor emits is doubled once more (' becomes '', '' becomes
     * ''''), the form a quote takes when the output is itself placed inside a SQL string literal.
     */
    private final boolean dml_via_sqlstmt;
    /**
     * When true, visitMember checks member texts starting with "request" or "resource" against
     * fixed prefix lists and prints mismatches to stderr; translation goes on either way.
     */
    private final boolean validate_request_resource;
    /**
     * Only the value 1 changes output: then operands of in, +, index and slice whose text starts
     * with "resource" are wrapped in to_char(...).
     */
    private final int cel_version;
    /**
     * visitMember compares this field with itself, so its condition is always met and validation
     * depends only on validate_request_resource.
     */
    private final int stype = 1;
    /**
     * CEL function name to SQL/PL/SQL name, filled once in the constructor and only read
     * afterwards; free calls keep unmapped names as written, member calls reject them.
     */
    private final HashMap<String, String> cel2plFuncName;
    /**
     * True while a list literal's elements are being visited; visitListLit saves and restores it
     * so nested lists leave it as they found it.
     */
    private boolean isListLit = false;


    public FuncReplaceVisitor(boolean dml_via_sqlstmt, boolean validate_request_resource, int cel_version) {
        this.dml_via_sqlstmt = dml_via_sqlstmt;
        this.validate_request_resource = validate_request_resource;
        this.cel_version = cel_version;
        cel2plFuncName = new HashMap<>() {
            {
                put("bool", "to_boolean");
                put("int", "to_number");
                put("string", "to_char");
                put("abs", "ABS");
                put("ceil", "CEIL");
                put("floor", "floor");
                put("round", "round");
                put("sqrt", "sqrt");
                put("pow", "power");
                put("lower", "lower");
                put("upper", "upper");
                put("replace", "replace");
                put("size", "obaas.size_obaas");
                put("trim", "trim");
                put("matches", "REGEXP_LIKE");
                put("concat", "obaas.concat_obaas");
                put("hasAll", "obaas.hasAll_obaas");
                put("keys", "obaas.get_obj");
            }
        };
    }

    /**
     * SQL NOT binds tighter than OR, so the parentheses make the negation cover the whole
     * disjunction: "a OR b" becomes "NOT (a OR b)", not "NOT a OR b".
     */
    @Override public Object visitExpr(CelParser.ExprContext ctx) {
        String logicExprOrStr = (String) visitLogicExprOr(ctx.logicExprOr());
        
        if (ctx.NOT() != null) {
            return "NOT " + "(" + logicExprOrStr +")";
        }
        return logicExprOrStr;
    }

    /**
     * One child passes straight through; three children (left, operator, right) are joined with OR
     * and no parentheses are added. Any other shape falls back to the raw source text.
     */
    @Override public Object visitLogicExprOr(CelParser.LogicExprOrContext ctx) {
        
        if (ctx.getChildCount() == 1) {
            return visit(ctx.logicExprAnd());
        }
        else if (ctx.getChildCount() == 3) {
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);
            return left_str + " OR " + right_str;
        }
        
        return ctx.getText();
        
    }

    /**
     * Same shape as visitLogicExprOr but joins with AND.
     */
    @Override public Object visitLogicExprAnd(CelParser.LogicExprAndContext ctx) {
        
        if (ctx.getChildCount() == 1) {
            return visit(ctx.relation());
        }
        else if (ctx.getChildCount() == 3) {
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);
            return left_str + " AND " + right_str;
        }
        
        return ctx.getText();
    }

    /**
     * Only the right operand is tested for null: "a == null" gives "a IS null" and "a != null"
     * gives "a IS NOT null", while "null == a" gives "null = a". Other operators such as != or <
     * are copied through, and "in" becomes a call to obaas.in_obaas.
     */
    @Override public Object visitRelation(CelParser.RelationContext ctx) {
        String op, left_str, right_str, ret_str;
        
        if (ctx.getChildCount() == 1) {
            return visit(ctx.addition());
        }
        else if (ctx.getChildCount() == 3) {
            op = ctx.op.getText();
            // The casts assume every visit below returns a String, which holds for the overrides
            // in this class.
            left_str = (String) visit(ctx.left);
            right_str = (String) visit(ctx.right);
            
            if (!op.equals("in")) {
                // A null right side with an operator other than == or != skips both returns and
                // reaches the generic infix form below.
                if (right_str.equals("null")) {
                    if (op.equals("==")) {
                        ret_str = left_str + " IS null";
                        return ret_str;
                    }
                    if (op.equals("!=")) {
                        ret_str = left_str + " IS NOT null";
                        return ret_str;
                    }
                }
                else if (op.equals("==")) {
                    ret_str = left_str + " = " + right_str;
                    return ret_str;
                }
                ret_str = left_str + " " + op + " " + right_str;
                return ret_str;
            }
            
            // op is equals to 'in'
            if (cel_version == 1) {
                if (left_str.startsWith("resource")) {
                    left_str = "to_char(" + left_str + ")";
                }
                if (right_str.startsWith("resource")) {
                    right_str = "to_char(" + right_str + ")";
                }
                ret_str = "obaas.in_obaas" + "(" + left_str + ", " + right_str + ")";
            }
            else {
                ret_str = "obaas.in_obaas" + "(" + left_str + ", " + right_str + ")";
            }

            return ret_str;
        }
        
        return ctx.getText();
    }

    /**
     * Every + becomes a helper call whatever the operand types, while - stays infix. With version
     * 1, "resource.data.a + 1" gives "obaas.add_obaas(to_char(resource.data.a), 1)".
     */
    @Override public Object visitAddition(CelParser.AdditionContext ctx) {
        String ret_str = "";
        if (ctx.getChildCount() == 1) {
            return visit(ctx.multiplication());
        }
        else if (ctx.getChildCount() == 3) {
            String left_str = (String) visit(ctx.left);
            String right_str = (String) visit(ctx.right);
            String op = ctx.op.getText();
            if (op.equals("+")) {
                if (cel_version == 1) {
                    if (left_str.startsWith("resource")) {
                        left_str = "to_char(" + left_str + ")";
                    }
                    if (right_str.startsWith("resource")) {
                        right_str = "to_char(" + right_str + ")";
                    }
                    ret_str = "obaas.add_obaas" + "(" + left_str + ", " + right_str + ")";
                }
                else {
                    ret_str = "obaas.add_obaas" + "(" + left_str + ", " + right_str + ")";
                }
            }
            else {
                ret_str = left_str + " " + op + " " + right_str;
            }
            return ret_str;
        }
        
        return ctx.getText();
    }

    /**
     * A single child goes straight to visitMember; a binary form such as "a * b" or "a / b" is
     * copied as infix text with its operator unchanged.
     */
    @Override public Object visitMultiplication(CelParser.MultiplicationContext ctx) {
        if (ctx.getChildCount() == 1) {
            return visitMember(ctx.member());
        }
        else if (ctx.getChildCount() == 3) {
            Object left_str = visit(ctx.left);
            Object right_str = visit(ctx.right);
            String op = ctx.op.getText();
            return left_str + " " + op + " " + right_str;
        }

        return ctx.getText();
    }

    /**
     * Only reports: a mismatch prints to stderr and returns normally. The test is a plain
     * startsWith, so any text beginning with "request.auth" passes via that shortest entry, and
     * since any match returns at once, sorting by length does not change the outcome.
     */
    private void validateRequestCtxForDb(String memberStr) {
        // validate request.xxx
        ArrayList<String> prefixArr = new ArrayList(Arrays.asList(
                "request.auth",
                "request.auth.uid",
                "request.auth.token",
                "request.auth.token.user_id",
                "request.auth.token.user_displayname",
                "request.auth.token.user_phonenumber",
                "request.auth.token.sub",
                "request.auth.token.iss",
                "request.auth.token.iat",
                "request.auth.token.exp",
                "request.auth.token.idp_name",
                "request.auth.token.idp_type",
                "request.auth.token.email_verified",
                "request.method",
                "request.path",
                "request.query",
                "request.resource",
                "request.resource.__name__",
                "request.resource.data",
                "request.resource.id",
                "request.time"
        ));
        prefixArr.sort(Comparator.comparingInt(String::length).reversed());
        for (String prefix : prefixArr) {
            if (memberStr.startsWith(prefix)) {
                return;
            }
        }
        System.err.println("invalid object: " + memberStr);
    }

    /**
     * Same check for resource paths: "resource.data.x" passes, while "resource.foo" prints
     * "invalid object: resource.foo".
     */
    private void validateResourceCtxForDb(String memberStr) {
        // validate resource.data
        ArrayList<String> prefixArr = new ArrayList(Arrays.asList(
                "resource.__name__",
                "resource.data",
                "resource.id"));
        prefixArr.sort(Comparator.comparingInt(String::length).reversed());
        for (String prefix : prefixArr) {
            if (memberStr.startsWith(prefix)) {
                return;
            }
        }
        System.err.println("invalid object: " + memberStr);
    }

    /**
     * Dispatches on the first child: a single child is returned directly, while a literal or
     * function call followed by suffixes is folded left to right, each suffix wrapping the string
     * built so far.
     */
    @Override public Object visitMember(CelParser.MemberContext ctx) {
        String s = ctx.getText();
        Object tmp;
        String tmpStr;
        int childCount = ctx.getChildCount();
        ParseTree child = ctx.getChild(childCount - 1);
        // Validation runs on the whole member text, suffixes included, so
        // "request.auth.uid.size()" is checked as one string.
        if ((stype == this.stype) || (stype == 3)) {
            if (validate_request_resource) {
                if (s.startsWith("request")) {
                    validateRequestCtxForDb(s);
                }
                if (s.startsWith("resource")) {
                    validateResourceCtxForDb(s);
                }
            }
        }

        if (childCount == 1) {
            // literal | IDENTIFIER
            if (ctx.getChild(0) instanceof TerminalNode) {
                // Terminal children such as number literals and bare identifiers are emitted
                // exactly as written.
                tmpStr = ctx.getText();

                return tmpStr;
            }
            else if (ctx.getChild(0) instanceof CelParser.StringLitContext) {
                return visitStringLit(ctx.stringLit());
            }
            else if (ctx.getChild(0) instanceof CelParser.ListLitContext) {
                return visitListLit(ctx.listLit());
            }
            else if (ctx.getChild(0) instanceof CelParser.FuncCallContext) {
                tmp = visitFuncCall(ctx.funcCall());

                return tmp;
            }
            else if (ctx.getChild(0) instanceof CelParser.LongIdentifierContext) {
                return visitLongIdentifier(ctx.longIdentifier());
            }
        }
        
        // Example: "'abc'.size()" first becomes 'abc' via visitStringLit, then the member call
        // wraps it into "obaas.size_obaas('abc')". This branch handles member calls, index and
        // slice suffixes on literals.
        if ((ctx.getChild(0) instanceof CelParser.StringLitContext) || (ctx.getChild(0) instanceof CelParser.ListLitContext)) {
            if (childCount > 1) {
                int childCnt = ctx.getChildCount();
                String currIdentifier;
                
                // When the first child is not a string literal it was matched as a list literal
                // above.
                if (ctx.stringLit() != null) {
                    currIdentifier = visitStringLit(ctx.stringLit());
                } 
                else {
                    currIdentifier = visitListLit(ctx.listLit());
                }

                for (int i = 1; i < childCnt; i++) {
                    if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                        currIdentifier = (String) visitFuncCall(((CelParser.MemFuncCallContext) ctx.getChild(i)).funcCall(), currIdentifier);
                    } 
                    else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                        currIdentifier = visitIndexAccess((CelParser.IndexAccessContext) ctx.getChild(i), currIdentifier);
                    }
                    else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                        currIdentifier = visitSliceAccess((CelParser.SliceAccessContext) ctx.getChild(i), currIdentifier);
                    }
                }
                tmpStr = currIdentifier;
                
                return tmpStr;
            }
        }
        else if (ctx.getChild(0) instanceof CelParser.FuncCallContext) {
            // Unlike the literal branch, a field access is accepted here: "f(x).a[0]" becomes
            // "f(x)", then "obaas.get_obj(f(x), a)", then "obaas.index_obaas(obaas.get_obj(f(x),
            // a), 0, -1)".
            if (childCount > 1) {
                int i;
                // The base call is translated first, then the suffixes after it are rewritten.
                String currIdentifier = (String) visitFuncCall(ctx.funcCall());

                for (i = 1; i < childCount; i++) {
                    if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                        currIdentifier = visitMemAccess((CelParser.MemAccessContext) ctx.getChild(i), currIdentifier);
                    }
                    else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                        currIdentifier = (String) visitFuncCall(((CelParser.MemFuncCallContext) ctx.getChild(i)).funcCall(), currIdentifier);
                    } 
                    else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                        currIdentifier = visitIndexAccess((CelParser.IndexAccessContext) ctx.getChild(i), currIdentifier);
                    }
                    else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                        currIdentifier = visitSliceAccess((CelParser.SliceAccessContext) ctx.getChild(i), currIdentifier);
                    }
                }
                tmpStr = currIdentifier;
                
                return tmpStr;
            }
        }
        else if (ctx.LPAREN() != null && ctx.RPAREN() != null) { // '(' logicExprOr ')'
            // The group's parentheses are kept in the output so the inner OR/AND keeps its
            // grouping inside a larger expression.
            tmpStr = "(" + visitLogicExprOr(ctx.logicExprOr()) + ")";

            if (ctx.NOT() != null) {
                tmpStr = "NOT " + tmpStr;
            }

            return tmpStr;
        }
        
        // Any shape not matched above is emitted as raw source text.
        return ctx.getText();
    }

    /**
     * Drops the first and last character (the source delimiters) and requotes the body; any escape
     * sequences in the body are kept as written. The quote string is ' or '' outside a list and ''
     * or '''' inside one, doubled again when dml_via_sqlstmt is set.
     */
    @Override public String visitStringLit(CelParser.StringLitContext ctx) {
        String orgStr = ctx.getText();
        String body = orgStr.substring(1, orgStr.length() - 1);

        if (isListLit == false) {
            if (this.dml_via_sqlstmt) {
                return quoteLiteral(body, "''");
            }
            else {
                return quoteLiteral(body, "'");
            }
        }
        else {
            if (this.dml_via_sqlstmt) {
                return quoteLiteral(body, "''''");
            }
            else {
                return quoteLiteral(body, "''");
            }
        }
    }

    /**
     * Each apostrophe in the body becomes two copies of the quote, so it stays escaped at the same
     * depth as the delimiters: body a'b with ' gives 'a''b', and with '' gives ''a''''b''.
     */
    private static String quoteLiteral(String body, String quote) {
        return quote + body.replace("'", quote + quote) + quote;
    }

    /**
     * A list is emitted as one quoted text value, not as a SQL collection. Elements are visited
     * with isListLit set so their string literals get one extra quote level and sit inside the
     * outer quotes: ["a", 1] without dml_via_sqlstmt gives '[''a'',1]', and [] gives '[]'.
     */
    @Override public String visitListLit(CelParser.ListLitContext ctx) {
        ArrayList<String> argList;

        boolean wasListLit = isListLit;
        isListLit = true;
        argList = new ArrayList();
        if (ctx.exprList() != null) {
            argList = visitExprList(ctx.exprList());
        }
        
        StringBuilder sb = new StringBuilder();
        if (this.dml_via_sqlstmt) {
            sb.append("''");
        }
        else {
            sb.append("'");
        }
        sb.append("[");
        for (String arg : argList) {
            sb.append(arg);
            sb.append(',');
        }
        if (!argList.isEmpty()) {
            // Each element appends a trailing comma, so exactly one needs removing; the isEmpty
            // guard keeps "[" from being deleted for an empty list.
            sb.deleteCharAt(sb.length() - 1); // delete last comma (,)
        }
        sb.append("]");

        if (this.dml_via_sqlstmt) {
            sb.append("''");
        }
        else {
            sb.append("'");
        }
        
        isListLit = wasListLit;
        return sb.toString();
    }

    /**
     * A dotted path with no index, slice or member call is emitted unchanged, e.g.
     * "resource.data.name". Otherwise the loop starts from the first identifier and folds the
     * suffixes left to right.
     */
    @Override public String visitLongIdentifier(CelParser.LongIdentifierContext ctx) {
        if (ctx.indexAccess() == null && ctx.sliceAccess() == null && ctx.memFuncCall() == null) {
            return ctx.getText();
        }
        
        // A "math" prefix makes the first member call a free call, so "math.ceil(x)" becomes
        // "CEIL(x)" with no receiver argument.
        if (ctx.IDENTIFIER().getText().equals("math")) {
            return (String) visitFuncCall(ctx.memFuncCall(0).funcCall());
        }

        int childCnt = ctx.getChildCount();
        String currIdentifier = ctx.IDENTIFIER().getText();

        for (int i = 1; i < childCnt; i++) {
            if (ctx.getChild(i) instanceof CelParser.MemAccessContext) {
                // Field access here appends the source text, unlike the get_obj call used after
                // function calls. So with version 1, "resource.data.tags[0]" gives
                // "obaas.index_obaas(to_char(resource.data.tags), 0, -1)".
                currIdentifier = currIdentifier + ctx.getChild(i).getText();
            }
            else if (ctx.getChild(i) instanceof CelParser.MemFuncCallContext) {
                currIdentifier = (String) visitFuncCall(((CelParser.MemFuncCallContext) ctx.getChild(i)).funcCall(), currIdentifier);
            } 
            else if (ctx.getChild(i) instanceof CelParser.IndexAccessContext) {
                currIdentifier = visitIndexAccess((CelParser.IndexAccessContext) ctx.getChild(i), currIdentifier);
            }
            else if (ctx.getChild(i) instanceof CelParser.SliceAccessContext) {
                currIdentifier = visitSliceAccess((CelParser.SliceAccessContext) ctx.getChild(i), currIdentifier);
            }
        }
        
        return currIdentifier;
    }

    /**
     * The field name is passed as a bare identifier, not quoted: receiver "f(x)" with ".a" gives
     * "obaas.get_obj(f(x), a)".
     */
    private String visitMemAccess(CelParser.MemAccessContext ctx, String identifierStr) {
        String arg = ctx.IDENTIFIER().getText();
        return "obaas.get_obj" + "(" + identifierStr + ", " + arg + ")";
    }
    
    /**
     * Builds the same helper call as visitSliceAccess, with -1 where a slice passes its end, so
     * "[2]" on "s" gives "obaas.index_obaas(s, 2, -1)".
     */
    private String visitIndexAccess(CelParser.IndexAccessContext ctx, String identifierStr) {
        String arg1 = (String) visit(ctx.addition());
        String ret_str;
        
        if (cel_version == 1) {
            String idStr;
            if (identifierStr.startsWith("resource")) {
                idStr = "to_char(" + identifierStr + ")";
            } 
            else {
                idStr = identifierStr;
            }
            ret_str = "obaas.index_obaas" + "(" + idStr + ", " + arg1 + ", " + "-1" + ")";
        }
        else {
            ret_str = "obaas.index_obaas" + "(" + identifierStr + ", " + arg1 + ", " + "-1" + ")";
        }
        return ret_str;
    }

    /**
     * Both bounds are addition expressions, translated in full before being placed as the second
     * and third arguments: "s[1:3]" gives "obaas.index_obaas(s, 1, 3)".
     */
    private String visitSliceAccess(CelParser.SliceAccessContext ctx, String identifierStr) {
        String arg1 = (String) visit(ctx.addition(0));
        String arg2 = (String) visit(ctx.addition(1));
        String ret_str;
        
        if (cel_version == 1) {
            String idStr;
            if (identifierStr.startsWith("resource")) {
                idStr = "to_char(" + identifierStr + ")";
            }
            else {
                idStr = identifierStr;
            }
            ret_str = "obaas.index_obaas" + "(" + idStr + ", " + arg1 + ", " + arg2 + ")";
        }
        else {
            ret_str = "obaas.index_obaas" + "(" + identifierStr + ", " + arg1 + ", " + arg2 + ")";
        }
        return ret_str;
    }

    /**
     * Free call: mapped names are renamed and unmapped ones kept, so "int(x)" gives "to_number(x)"
     * and "foo(a, b)" gives "foo(a,b)" with no space after commas.
     */
    @Override public Object visitFuncCall(CelParser.FuncCallContext ctx) {
        String funcName = ctx.IDENTIFIER().getText();
        ArrayList<String> argList = new ArrayList<String>();

        if (ctx.exprList() != null) {
            argList = visitExprList(ctx.exprList());
        }

        if (cel2plFuncName.containsKey(funcName)) {
            funcName = cel2plFuncName.get(funcName);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(funcName);
        sb.append('(');
        for (String arg : argList) {
            sb.append(arg);
            sb.append(',');
        }
        // The trailing comma exists only when there were arguments; without this guard a
        // zero-argument call would lose its "(".
        if (ctx.exprList() != null) {
            sb.deleteCharAt(sb.length() - 1); // delete last comma (,)
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Member call: the receiver text becomes the first argument, so "s.matches('^a')" gives
     * "REGEXP_LIKE(s,'^a')". An unmapped name trips the assert when assertions are enabled;
     * otherwise the null check below throws IllegalArgumentException.
     */
    private Object visitFuncCall(CelParser.FuncCallContext ctx, String currIdentifier) {
        String plFuncName;
        String funcName = ctx.IDENTIFIER().getText();
        ArrayList<String> argList = new ArrayList<String>();

        if (ctx.exprList() != null) {
            argList = visitExprList(ctx.exprList());
        }

        // Member calls, unlike free calls, have no pass-through for unmapped names.
        assert cel2plFuncName.containsKey(funcName) : "not supported cel member function.";
        
        plFuncName = cel2plFuncName.get(funcName);
        if (plFuncName == null) {
            throw new IllegalArgumentException("not supported cel member function.");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(plFuncName);
        sb.append('(');
        sb.append(currIdentifier);
        sb.append(',');
        for (String arg : argList) {
            sb.append(arg);
            sb.append(',');
        }
        
        // With the constructor's table both checks hold, so in practice this branch is chosen only
        // by funcName being "keys". The added quoted argument always uses doubled quotes, whatever
        // dml_via_sqlstmt is.
        if (cel2plFuncName.containsKey("keys")) {
            String keysFuncName = cel2plFuncName.get("keys");
            if (keysFuncName.equals("obaas.get_obj") && funcName.equals("keys")) {
                // keys() is passed to get_obj as a quoted key argument
                sb.append("''keys()''");
                // The comma after the receiver already separates the extra argument, so nothing is
                // deleted: "m.keys()" gives "obaas.get_obj(m,''keys()'')".
                sb.append(')');
                return sb.toString();
            }
        }
        
        // The receiver always leaves a trailing comma, so this deletion is safe even with no
        // arguments: "s.size()" gives "obaas.size_obaas(s)".
        sb.deleteCharAt(sb.length() - 1); // delete last comma (,)
        sb.append(')');
        return sb.toString();
    }

    /**
     * Arguments come back in source order, each fully translated by visitExpr. They inherit the
     * current isListLit, so a string argument of a call inside a list literal gets list-level
     * quoting.
     */
    @Override public ArrayList<String> visitExprList(CelParser.ExprListContext ctx) {
        ArrayList<String> argList = new ArrayList<String>();
        int exprCnt = ctx.expr().size();
        String exprStr;

        for (int i = 0; i < exprCnt; i++) {
            exprStr = (String) visitExpr(ctx.expr(i));
            argList.add(exprStr);
        }
        return argList;
    }
}
