package oracle.spatial.rdf.server;

/**
 * Builds the SQL of a property path, node by node: PPNode.accept passes each node the SQL of its
 * children, in order. The SQL of a node has the columns START_NODE_ID, the object column of the
 * link table and G_ID.
 */
public interface PPSQLTransVisitor {

  public String visit(PPModNode node, String[] subQueries) throws RDFException;

  public String visit(PPSeqNode node, String[] subQueries) throws RDFException;

  public String visit(PPAltNode node, String[] subQueries) throws RDFException;

  /** A negated property set: its children are PPIRINodes, and subQueries is empty. */
  public String visit(PPNegatedNode node, String[] subQueries) throws RDFException;

  public String visit(PPIRINode node, String[] subQueries) throws RDFException;

  /**
   * The WITH clauses that the visits so far need, to stand before their SQL.
   */
  public String getWITHClauses() throws RDFException;
}
