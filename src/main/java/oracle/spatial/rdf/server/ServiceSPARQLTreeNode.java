package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

/**
 * SERVICE: a group evaluated at a SPARQL endpoint. Its SQL is a call of the database's SPARQL
 * table function sem_match_nl on the node's SPARQL text (SELECT * WHERE { SERVICE <endpoint>
 * {...} }), which returns each variable with its columns and term. With ctx.serviceJoinPushDown
 * the join with the rows before it is pushed into the call: toSQL(outerVars, outerSQL) hands it
 * the distinct IDs of the shared variables. The group's BGP and children are the node's, for the
 * variables and their scope; they are not translated.
 */
public class ServiceSPARQLTreeNode extends SimpleSPARQLTreeNode implements SPARQLTreeNode {

  public ServiceSPARQLTreeNode(int type, SQLGenContext ctx, int bgpId, String sparql) {
    super(type, ctx, bgpId, sparql, false);
  }

  /** Every variable comes with its term. */
  @Override
  public Set<String> getRequiredLexVars() {
    super.getRequiredLexVars();
    return getCumulativeVars();
  }

  @Override
  public Set<String> getAllLexVars() {
    return getCumulativeVars();
  }

  @Override
  public String toSQL() throws RDFException {
    return toSQL(new TreeSet<String>(), null);
  }

  /**
   * @param outerVars the variables of the rows before this node
   * @param outerSQL their SQL
   */
  public String toSQL(Set<String> outerVars, String outerSQL) throws RDFException {
    Set<String> joinVars = new TreeSet<String>(QueryUtils.getCommonVars(outerVars, getCumulativeVars()));
    StringBuffer joins = new StringBuffer("");
    StringBuffer pushed = new StringBuffer("");
    for (String var : joinVars) {
      // 0: the variable is given by its ID
      QueryUtils.appendToList(joins, var + " 0", " ", "");
      QueryUtils.appendToList(pushed, var + vid_alias, ", ", "");
    }
    StringBuffer models = new StringBuffer("");
    for (String model : ctx.models)
      QueryUtils.appendToList(models, model, " ", "");
    try {
      return "select SM.* from table(sem_match_nl(" +
        "\nstr_query=>" + QueryUtils.enquoteLiteral(getSparqlText()) +
        ",\nstr_models=>" + QueryUtils.enquoteLiteral(models.toString()) +
        ",\nstr_index_status=>'INVALID'" +
        ",\nstr_options=>" + QueryUtils.enquoteLiteral(" PLUS_RDFT=VC " + ctx.queryOptions + " ") +
        ",\nstr_graphs=>" + QueryUtils.enquoteLiteral(String.join(" ", ctx.defaultGraphList)) +
        ",\nstr_named_graphs=>" + QueryUtils.enquoteLiteral(String.join(" ", ctx.namedGraphsList)) +
        ",\nid_vars=>''" +
        ",\nval_vars=>''" +
        ",\nterm_vars=>" + QueryUtils.enquoteLiteral(String.join(" ", new TreeSet<String>(getCumulativeVars()))) +
        ",\njoin_vars=>" + QueryUtils.enquoteLiteral(joins.toString()) +
        ",\npushed_results=>" + (joinVars.isEmpty() ? "NULL" :
          "cursor(SELECT DISTINCT " + pushed + " FROM (" + outerSQL + "))") +
        ",\nnetwork_owner=>" + QueryUtils.enquoteLiteral(ctx.clnNetworkOwner) +
        ",\nnetwork_name=>" + QueryUtils.enquoteLiteral(ctx.clnNetworkName) + ")) SM";
    }
    catch (SQLException e) {
      throw new RDFException(e.getMessage(), e);
    }
  }
}
