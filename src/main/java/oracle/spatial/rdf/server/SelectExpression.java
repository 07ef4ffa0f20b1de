/*
 * Represents one SELECT projection item: a variable, optionally bound to an expression parse tree,
 * plus any hint comment attached to it. Callers set the variable, tree and comment, then call
 * initExpression to wrap the tree in a Filter and record the SQLGenContext, then prepareExpression
 * to initialise that Filter. Methods that read ctx or expr depend on that order. The remaining
 * predicates classify the item (constant, aggregate, alias of a bound variable, possible LOB or
 * lexical result) so the optimizer and SQL generator can decide how to treat the column. The
 * setters push variable scope sets down into the Filter.
 */
package oracle.spatial.rdf.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

public class SelectExpression {
    /**
     * SPARQL built-ins that yield a new value on each evaluation; containsUnmergeableFunction
     * reports an expression that contains any of them.
     */
    private static final String[] UNMERGEABLE_FUNCTIONS = {"BNODE", "UUID", "STRUUID", "RAND"};

    /**
     * MIN, MAX and SAMPLE count as definitely bound only when their single argument is a variable
     * already in the bound set, while COUNT always counts; see isDefBoundAggregate.
     */
    private static final List<String> CONDITIONAL_DEF_BOUND_AGGREGATES = Arrays.asList("MIN", "MAX", "SAMPLE");
    private static final List<String> UNCONDITIONAL_DEF_BOUND_AGGREGATES = Arrays.asList("COUNT");

    /**
     * The projected variable, or the AS alias when an expression is present; printSPARQLText and
     * getVarStr read its name.
     */
    private ASTTripleAtom var = null ;
    //the expression part
    //besides function calls/operators,it may contain TripleAtoms and other non-expr artifacts like IN..
    private Node exprTree = null;
    /**
     * Filter built from exprTree by initExpression. It stays null when there is no expression, and
     * then most predicates below fall back to var alone.
     */
    private Filter expr = null;

    /**
     * Set only by initExpression; isDefBoundAggregate, mayReturnLob, validateFilter and
     * getBindVarExpr read it.
     */
    private SQLGenContext ctx;

    /**
     * Raw hint comment text; isDefBound extracts the hint contents from it.
     */
    private String comment = null;


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies var and exprTree as subtrees and clones expr, but ctx is not copied, so the clone
        // needs initExpression before any method that reads ctx is called. A failed Filter clone
        // is printed and leaves expr null in the copy.
        SelectExpression retVal = new SelectExpression();
        if (var != null) {
            retVal.setVar(var.cloneNode());
        }
        if (exprTree != null) {
            retVal.setExprTree(exprTree.cloneSubTree());
        }
        if (expr != null) {
            try {
                retVal.setExpr((Filter) this.expr.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        retVal.setComment(this.comment);
        return retVal;
    }

    public void initExpression(SQLGenContext ctx) {
        if (exprTree != null) {
            // Building the Filter here replaces any Filter installed earlier through setExpr.
            expr = new Filter((SimpleNode) exprTree, ctx);
        }
        this.ctx = ctx;
    }

    public void prepareExpression() throws RDFException {
        if (expr != null) {
            expr.init();
        }
    }

    public boolean containsAggregate() {
        boolean containsAgg = false;
        if (exprTree != null) {
            containsAgg = OptimizerUtils.containsAggregate(exprTree);
        }
        return containsAgg;
    }

    public boolean containsBooleanSpecialNode() {
        boolean containsBooleanSpecialNode = false;
        if (exprTree != null) {
            // -1 is the node type of the boolean special node
            if (OptimizerUtils.containsNodeType(exprTree, -1)) {
                containsBooleanSpecialNode = true;
            }
        }
        return containsBooleanSpecialNode;
    }

    public boolean isBindSpecialCase() {
        // Reads var without a null check, so var must be set before this runs, including when it
        // is reached through isDefBound.
        if (var.type == 9) {
            return true;
        }
        return false;
    }

    public boolean containsUnmergeableFunction() {
        boolean retVal = false;
        if (exprTree != null) {
            retVal = OptimizerUtils.containsBuiltIn(exprTree, UNMERGEABLE_FUNCTIONS);
        }
        return retVal;
    }

    public boolean isConstant() {
        //Currently only simple IRIs, RDF Term
        if (this.exprTree != null) {
            SimpleNode aNode = (SimpleNode) this.exprTree;
            // triple atom types 1 to 6 are IRI and literal constants
            if (aNode.id == sparqlParseTreeConstants.JJTTRIPLEATOM) {
                switch (((ASTTripleAtom) aNode).type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    public boolean isBoundVarAlias(Set<String> boundVars) {
        boolean retVal = false;
        if (expr != null) {
            // True only when the Filter reports the expression as a plain variable reference drawn
            // from boundVars.
            retVal = expr.isSimpleVarExprFromSet(boundVars);
        }
        return retVal;
    }

    private boolean isDefBoundAggregate(Set<String> boundVars) {
        // When the context asks for strict aggregate cardinality, no aggregate is treated as
        // definitely bound.
        if (!ctx.strictAggCard) {
            if (this.exprTree != null) {
                if (((SimpleNode) this.exprTree).id == sparqlParseTreeConstants.JJTAGGREGATE) {
                    ASTAggregate aggregate = (ASTAggregate) this.exprTree;
                    //Following aggregates will always return a value
                    if (UNCONDITIONAL_DEF_BOUND_AGGREGATES.contains(aggregate.name)) {
                        return true;
                    }
                    //Following aggregates will return a value if the argument is bound
                    if (CONDITIONAL_DEF_BOUND_AGGREGATES.contains(aggregate.name)) {
                        // Example: MAX(?x) with x in boundVars passes every check and returns
                        // true; MAX(?x + 1) returns false because its only child is not a triple
                        // atom.
                        if (aggregate.jjtGetNumChildren() == 1) {
                            SimpleNode aNode = (SimpleNode) aggregate.jjtGetChild(0);
                            if (aNode.id == sparqlParseTreeConstants.JJTTRIPLEATOM) {
                                ASTTripleAtom tAtom = (ASTTripleAtom) aNode;
                                if (tAtom.type == 0) {
                                    if (boundVars.contains(tAtom.name)) {
                                        return true;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    public boolean isDefBound(HintGenerator hg, Set<String> boundVars) {

        boolean isDefBound = false;
        if (this.comment != null) {
            // Side effect: the hint is installed on hg and its hints are generated, so hg's query
            // options reflect this item's comment after the call.
            String hint = QueryUtils.extractHint0Contents(comment);
            hg.setUserHint(hint);
            hg.generateHint();
            if (hg.getQueryOptions().containsKey(Hint.QueryOption.DEF_NON_NULL)) {
                isDefBound = true;
            }
        }
        // The checks short-circuit in order, so a DEF_NON_NULL hint settles the result before var
        // is dereferenced.
        return isDefBound  || isBindSpecialCase() ||
                isConstant() ||
                isBoundVarAlias(boundVars) ||
                isDefBoundAggregate(boundVars) ;
    }

    public boolean mayReturnLob(Set<String> lexVars) {
        // Starts as true, so the item is assumed able to return a LOB unless a check below proves
        // otherwise.
        boolean mayReturnLob = true;
        if (expr == null) {
            // Without an expression the answer depends only on whether the upper-cased variable
            // name is in lexVars.
            mayReturnLob = lexVars.contains(getVarStr());
        } else {
            // With either CLOB support flag on, every expression is left as possibly returning a
            // LOB.
            if (!ctx.clobAggSupport && !ctx.clobExpSupport) {
                if (expr.isSimpleVarExprNotFromSet(lexVars) ||
                        expr.isCoalesceNonLobSpecialCase(lexVars)) {
                    mayReturnLob = false;
                }
            }
        }
        return mayReturnLob;
    }

    public boolean returnsLexValue() {
        return returnsLexValue(null);
    }

    /**
     * Without an expression the result is false. With one, it is true unless the Filter reports a
     * COALESCE or simple-variable non-lexical special case. A null lexVars selects the Filter's
     * no-argument checks instead.
     */
    public boolean returnsLexValue(Set<String> lexVars) {
        if (expr != null) {
            boolean retVal = false;
            boolean arg;
            if (lexVars != null) {
                arg = expr.isCoalesceNonLexSpecialCase(lexVars) ||
                        expr.isSimpleVarExprNonLexSpecialCase(lexVars);
            } else {
                arg = expr.isCoalesceNonLexSpecialCase() ||
                        expr.isSimpleVarExprNonLexSpecialCase();
            }
            if (arg) {
                retVal = false;

            } else {
                retVal = true;
            }
            return retVal;
        }
        return false;
    }

    public void validateFilter() throws RDFException, TypeException {
        if (expr != null) {
            expr.validateFilter(ctx.funcTypeMap);
        }
    }


    public void processUnDefVars(Set<String> definedVars) throws RDFException {
        if (expr != null) {
            QueryUtils.processUnDefVars(expr, definedVars, ctx);
            // Keeps exprTree in step with the rewritten Filter, so later reads of the tree,
            // printing included, see the rewrite.
            this.exprTree = expr.getFilterTree();
        }
    }

    @Override
    public String toString(){
        return toString("");
    }

    public String toString(String pfx) {
        // A null comment prints as [null].
        String res = pfx + "SelectExpression Comment:" +"["+ this.comment+"]\n";
        if (var != null) {
            res += pfx + "\t" + "Var: " + var.name + "\n";
        }
        if (exprTree != null) {
            res += pfx + "\t" + "Expr:\n" + ((SimpleNode) exprTree).dumpToStr(pfx) + "\n";
        }
        return res;

    }

    /**
     * Example: with an expression and var v the result is "(<expr text> AS ?v) ", and without one
     * it is "?v ". Both forms end in a space, so several items can be concatenated.
     */
    public String printSPARQLText() throws ParseException {
        StringBuffer sb = new StringBuffer();
        if (exprTree != null) {
            sb.append("(");
            sb.append(exprTree.printSPARQLText());
            sb.append(" AS ");
            sb.append("?");
            sb.append(var.name);
            sb.append(")");
            sb.append(" ");
        } else {
            sb.append("?");
            sb.append(var.name);
            sb.append(" ");
        }
        return sb.toString();
    }

    public ASTTripleAtom getVar() {
        return var;
    }

    public String getVarStr() {
        if (var != null) {
            // Upper-cased, the same form getVars returns and mayReturnLob looks up in lexVars.
            return var.name.toUpperCase();
        }
        return null;
    }

    public Node getExprTree() {
        return exprTree;
    }

    public Filter getExpr() {
        return expr;
    }

    public Filter getBindVarExpr() throws RDFException {
        // Builds a fresh Filter over the variable atom alone using the stored ctx, so
        // initExpression must have run first.
        Filter retVal = new Filter(var, ctx);
        retVal.init();
        return retVal;
    }

    public Set<String> getVars() {
        Set<String> retVal = new HashSet<>();
        if (expr != null) {
            retVal.addAll(expr.getVars());
        } else {
            // Without an expression the only variable is the projected one, upper-cased as in
            // getVarStr.
            retVal.add(var.name.toUpperCase());
        }
        return retVal;
    }

    public Set<String> getJoinVars() {
        Set<String> retVal = new HashSet<>();
        if (expr != null) {
            // The two non-lexical special cases contribute no join variables.
            if (!expr.isCoalesceNonLexSpecialCase() && !expr.isSimpleVarExprNonLexSpecialCase()) {
                retVal.addAll(expr.getfJoinVars());
            }
        }
        return retVal;
    }

    public void setLexVars(Set<String> lexVars) {
        if (expr != null) {
            expr.setLexVars(lexVars);
        }
    }

    public void setInScopeVars(Set<String> inScopeVars){
        if (expr != null) {
            // The same set is passed for both Filter parameters.
            expr.setInScopeVars(inScopeVars, inScopeVars);
        }
    }
    public void setDefBoundVars(Set<String> defBoundVars){
        if (expr != null) {
            expr.setDefBoundVars(defBoundVars);
        }
    }
    public void setVar(ASTTripleAtom var) {
        this.var = var;
    }

    public void setExprTree(Node exprTree) {
        this.exprTree = exprTree;
    }


    public void setExpr(Filter expr) {
        this.expr = expr;
    }

    public boolean isAliased() {
        boolean isAliased = false;
        // True only when both an expression and its AS variable are present.
        if (getExprTree() != null && getVar() != null) {
            isAliased = true;
        }
        return isAliased;

    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }



}
