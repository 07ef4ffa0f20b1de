package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * UNION: each child is a branch. The SQL is the UNION ALL of the branches, each giving the columns
 * of every variable of the union in one order, NULL for a variable the branch does not bind. A
 * variable is definitely bound when every branch binds it definitely.
 */
public class UnionSPARQLTreeNode extends AbstractSPARQLTreeNode implements SPARQLTreeNode {

  public UnionSPARQLTreeNode(int type, SQLGenContext ctx, int bgpId) {
    super(type, ctx, bgpId);
  }

  @Override
  public Set<String> getDefiniteBoundVars() {
    if (myDefBoundVars == null)
      myDefBoundVars = boundInEveryBranch(false);
    return myDefBoundVars;
  }

  @Override
  public Set<String> getDefiniteBoundAndPushedVars() {
    if (myDefBoundAndPushedVars == null)
      myDefBoundAndPushedVars = boundInEveryBranch(true);
    return myDefBoundAndPushedVars;
  }

  /** The variables every branch binds definitely, with pushed ones too when pushed is set. */
  private Set<String> boundInEveryBranch(boolean pushed) {
    Set<String> vars = null;
    for (SPARQLTreeNode branch : children) {
      Set<String> bound = pushed ? branch.getDefiniteBoundAndPushedVars() : branch.getDefiniteBoundVars();
      if (vars == null)
        vars = new HashSet<String>(bound);
      else
        vars.retainAll(bound);
    }
    return Collections.unmodifiableSet(vars == null ? new HashSet<String>() : vars);
  }

  /** Each branch projects those of the union's projections that it binds. */
  public void setProjections() throws RDFException {
    for (SPARQLTreeNode branch : children) {
      branch.addProjectVars(QueryUtils.getCommonVars(getProjectVars(),
                                                     branch.getCumulativeAndPushedVars()));
      branch.setProjections();
    }
  }

  public String toSQL() throws RDFException {
    List<String> vars = new ArrayList<String>(new TreeSet<String>(getCumulativeAndPushedVars()));
    Set<String> projVars = getProjectVars();
    Set<String> lexVars = getAllLexVars();
    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < getNumChildren(); i++) {
      SPARQLTreeNode branch = getChild(i);
      String alias = "U" + i;
      Set<String> bound = branch.getCumulativeAndPushedVars();
      StringBuffer cols = new StringBuffer("");
      for (String var : vars) {
        try {
          QueryUtils.appendToList(cols, bound.contains(var) ?
            buildSelectForVar(alias, var, projVars, lexVars, Collections.<String>emptySet()) :
            buildNullSelectForVar(var, projVars.contains(var), lexVars.contains(var)), ",\n", "");
        }
        catch (java.sql.SQLException e) {
          throw new RDFException(e.getMessage(), e);
        }
      }
      if (cols.length() == 0)
        cols.append("1");
      if (i > 0)
        sb.append("\nUNION ALL\n");
      sb.append("SELECT ").append(cols).append("\nFROM (").append(branch.toSQL()).append(") ")
        .append(alias);
    }
    return sb.toString();
  }

  /** The columns buildSelectForVar gives a variable, each a NULL of its type. */
  private String buildNullSelectForVar(String var, boolean projected, boolean lex) {
    StringBuffer sb = new StringBuffer("");
    int numCols = projected ? (lex ? 12 : 11) : 1;
    for (int i = 0; i < numCols; i++) {
      if (i < 8 || i > 10 || (ctx.projectOrderCols && !lex))
        QueryUtils.appendToList(sb, QueryUtils.buildAliasExpr(ctx, buildNullValueForVar(i, 0, 7, 8),
                                                              var + varProjColumns[i]), ", ", "");
    }
    return sb.toString();
  }
}
