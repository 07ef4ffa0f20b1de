package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * One ORDER BY condition: a variable or an expression, and its direction ("ASC" or "DESC"). Its
 * Filter is built by initExpression. A variable sorts by its order type (unbound first), number,
 * datetime and value; an expression by its value.
 */
public class OrderCond implements Cloneable {

  private String dir = "ASC";
  private ASTTripleAtom var = null;
  private SimpleNode exprTree = null;
  private Filter expr = null;
  private SQLGenContext ctx;
  /** Set when the variable is not defined where the rows are sorted: it sorts nothing. */
  private boolean unDefined = false;

  public OrderCond() {
  }

  public void setDir(String dir) {
    this.dir = dir;
  }

  public void setVar(ASTTripleAtom var) {
    this.var = var;
  }

  public void setExprTree(SimpleNode exprTree) {
    this.exprTree = exprTree;
  }

  public void initExpression(SQLGenContext ctx) {
    this.ctx = ctx;
    expr = exprTree != null ? new Filter(exprTree, ctx) : new Filter(var, ctx);
  }

  public void prepareExpression() throws RDFException {
    expr.init();
  }

  public void validateFilter() throws TypeException {
    expr.validateFilter(ctx.funcTypeMap);
  }

  public void setInScopeVars(Set<String> vars) {
    expr.setInScopeVars(vars, vars);
  }

  public void setDefBoundVars(Set<String> vars) {
    expr.setDefBoundVars(vars);
  }

  public void setLexVars(Set<String> vars) {
    expr.setLexVars(vars);
  }

  /** Drops what reads a variable not in definedVars. */
  public void processUnDefVars(Set<String> definedVars) throws RDFException {
    if (exprTree == null) {
      unDefined = !definedVars.contains(var.name.toUpperCase());
    } else {
      QueryUtils.processUnDefVars(expr, definedVars, ctx);
      exprTree = expr.getFilterTree();
    }
  }

  /** The variables whose values the condition sorts by. */
  public Set<String> getVars() {
    return unDefined ? new HashSet<String>() : expr.getVars();
  }

  /** The ORDER BY terms, each followed by the direction. */
  public String toSQL(Map<String, String> varMap, Map<String, String> idMap,
                      Map<String, Integer> funcTypeMap, Map<String, FilterFuncHandler> funcHandMap)
    throws RDFException {
    List<String> keys = expr.orderKeys(varMap, idMap, funcTypeMap, funcHandMap);
    if (unDefined || keys.isEmpty())
      return "NULL";
    StringBuffer sql = new StringBuffer();
    for (int i = 0; i < keys.size(); i++) {
      sql.append(i > 0 ? ", " : "").append(keys.get(i)).append(" ").append(dir);
      // a variable's order type comes first: unbound sorts lowest
      if (i == 0 && exprTree == null)
        sql.append(dir.equals("ASC") ? " NULLS FIRST" : " NULLS LAST");
    }
    return sql.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    OrderCond o = (OrderCond) super.clone();
    if (var != null)
      o.var = var.cloneNode();
    if (exprTree != null)
      o.exprTree = (SimpleNode) exprTree.cloneSubTree();
    if (expr != null)
      o.expr = (Filter) expr.clone();
    return o;
  }

  public String toString(String tabs) {
    return tabs + "OrderCond " + dir + ": " + (exprTree == null ? "?" + var.name + "\n" :
                                                "\n" + exprTree.dumpToStr(tabs + "\t"));
  }

  @Override
  public String toString() {
    return toString("");
  }

  public String toString(Map<String, String> varMap, Map<String, String> idMap,
                         Map<String, FilterFuncHandler> funcHandMap) {
    try {
      return toString() + "SQL: " + toSQL(varMap, idMap, ctx.funcTypeMap, funcHandMap) + "\n";
    } catch (RDFException e) {
      return toString() + "SQL: " + e.getMessage() + "\n";
    }
  }
}
