package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.SelectExpression;
import oracle.spatial.rdf.server.TypeException;

/**
 * The SELECT clause of one query level: its modifier and its items, each a SelectExpression (a
 * variable, or an expression with its alias). SELECT * selects the variables in scope in the
 * query's pattern, in the order they first appear. Variable names are upper-cased.
 */
public class SparqlSelectDescriptor {

  private final List<SelectExpression> selectExpressions = new ArrayList<SelectExpression>();
  /** Hint comments by variable; the parser keeps no comments, so there are none. */
  private final Map<String, String> varComments = new HashMap<String, String>();
  private final boolean isTopSelect;
  private int selectModifier = 0;
  private boolean selectAll = false;

  /**
   * @param selectQuery a SelectQuery node; it is the top SELECT when no other node holds it but
   *                    the Query node
   */
  public SparqlSelectDescriptor(Node selectQuery) {
    Node parent = selectQuery.jjtGetParent();
    isTopSelect = parent == null || ((SimpleNode) parent).id == sparqlParseTreeConstants.JJTQUERY;
    SimpleNode clause = (SimpleNode) selectQuery.jjtGetChild(0);
    if ("DISTINCT".equals(clause.name))
      selectModifier = 1;
    else if ("REDUCED".equals(clause.name))
      selectModifier = 2;
    for (int i = 0; i < clause.jjtGetNumChildren(); i++) {
      SimpleNode item = (SimpleNode) clause.jjtGetChild(i);
      SelectExpression expr = new SelectExpression();
      if (item.id == sparqlParseTreeConstants.JJTSELECTEXPR) {
        expr.setExprTree(item.jjtGetChild(0));
        expr.setVar((ASTTripleAtom) item.jjtGetChild(1));
      }
      else
        expr.setVar((ASTTripleAtom) item);
      selectExpressions.add(expr);
    }
    if (clause.jjtGetNumChildren() == 0) {
      selectAll = true;
      Set<String> vars = new LinkedHashSet<String>();
      for (int i = 1; i < selectQuery.jjtGetNumChildren(); i++) {
        SimpleNode part = (SimpleNode) selectQuery.jjtGetChild(i);
        if (part.id == sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN ||
            part.id == sparqlParseTreeConstants.JJTDATABLOCK)
          collectScopeVars(part, vars);
      }
      for (String v : vars) {
        ASTTripleAtom var = new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
        var.type = 0;
        var.name = v;
        SelectExpression expr = new SelectExpression();
        expr.setVar(var);
        selectExpressions.add(expr);
      }
    }
  }

  /**
   * The variables a pattern binds: not those only in a FILTER, a MINUS or a BIND's expression, and
   * of a subquery only those it selects. Blank nodes (the parser's _bn_ and _anon variables) are
   * no variables of the query.
   */
  private static void collectScopeVars(SimpleNode node, Set<String> vars) {
    switch (node.id) {
    case sparqlParseTreeConstants.JJTTRIPLEATOM:
      if (((ASTTripleAtom) node).type == 0 && !node.name.startsWith("_bn_") &&
          !node.name.startsWith("_anon"))
        vars.add(node.name.toUpperCase());
      return;
    case sparqlParseTreeConstants.JJTFILTER:
    case sparqlParseTreeConstants.JJTMINUSGRAPHPATTERN:
      return;
    case sparqlParseTreeConstants.JJTBIND:
      collectScopeVars((SimpleNode) node.jjtGetChild(1), vars);
      return;
    case sparqlParseTreeConstants.JJTSELECTQUERY:
      vars.addAll(new SparqlSelectDescriptor(node).getSelectList());
      return;
    default:
      for (int i = 0; i < node.jjtGetNumChildren(); i++)
        collectScopeVars((SimpleNode) node.jjtGetChild(i), vars);
    }
  }

  public List<String> getSelectList() {
    List<String> list = new ArrayList<String>(selectExpressions.size());
    for (SelectExpression expr : selectExpressions)
      list.add(expr.getVarStr());
    return list;
  }

  public List<SelectExpression> getSelectExpressions() {
    return selectExpressions;
  }

  public Map<String, String> getVarComments() {
    return varComments;
  }

  public boolean getIsTopSelect() {
    return isTopSelect;
  }

  /** 1 for DISTINCT, 2 for REDUCED, 0 for neither. */
  public int getSelectModifier() {
    return selectModifier;
  }

  public boolean selectAllVars() {
    return selectAll;
  }

  public boolean containsVar(String var) {
    return getSelectList().contains(var);
  }

  public boolean containsAggregate() {
    for (SelectExpression expr : selectExpressions)
      if (expr.containsAggregate())
        return true;
    return false;
  }

  public boolean containsExpression() {
    for (SelectExpression expr : selectExpressions)
      if (expr.getExprTree() != null)
        return true;
    return false;
  }

  /** The variables the expressions need from the level below. */
  public Set<String> getJoinVars() {
    Set<String> vars = new HashSet<String>();
    for (SelectExpression expr : selectExpressions)
      vars.addAll(expr.getJoinVars());
    return vars;
  }

  public void initExpressions(SQLGenContext ctx) {
    for (SelectExpression expr : selectExpressions)
      expr.initExpression(ctx);
  }

  public void prepareExpressions() throws RDFException {
    for (SelectExpression expr : selectExpressions)
      expr.prepareExpression();
  }

  public void setLexVars(Set<String> lexVars) {
    for (SelectExpression expr : selectExpressions)
      expr.setLexVars(lexVars);
  }

  public void validateFilters() throws RDFException {
    try {
      for (SelectExpression expr : selectExpressions)
        expr.validateFilter();
    }
    catch (TypeException e) {
      throw new RDFException(e.getMessage());
    }
  }

  public String toString(String indent) {
    String s = indent + "Select" + (selectModifier == 1 ? " DISTINCT" : selectModifier == 2 ?
                                    " REDUCED" : "") + (selectAll ? " *" : "") + ":\n";
    for (SelectExpression expr : selectExpressions)
      s += expr.toString(indent + "\t");
    return s;
  }
}
