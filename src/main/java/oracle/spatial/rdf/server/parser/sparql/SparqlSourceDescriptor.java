package oracle.spatial.rdf.server.parser.sparql;

import java.util.ArrayList;
import java.util.List;

/**
 * The dataset a SELECT query names: the IRIs of its FROM graphs (the default graph) and of its
 * FROM NAMED graphs, as SQLGenContext.setDataset takes them.
 */
public class SparqlSourceDescriptor {

  public final List<String> defaultGraphs = new ArrayList<String>();
  public final List<String> namedGraphs = new ArrayList<String>();

  /**
   * @param selectQuery a SelectQuery node
   */
  public SparqlSourceDescriptor(Node selectQuery) {
    for (int i = 0; i < selectQuery.jjtGetNumChildren(); i++) {
      SimpleNode clause = (SimpleNode) selectQuery.jjtGetChild(i);
      if (clause.id == sparqlParseTreeConstants.JJTDEFAULTGRAPHCLAUSE)
        defaultGraphs.add(((SimpleNode) clause.jjtGetChild(0)).name);
      else if (clause.id == sparqlParseTreeConstants.JJTNAMEDGRAPHCLAUSE)
        namedGraphs.add(((SimpleNode) clause.jjtGetChild(0)).name);
    }
  }
}
