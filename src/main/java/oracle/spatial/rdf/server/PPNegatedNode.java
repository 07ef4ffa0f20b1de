package oracle.spatial.rdf.server;

/**
 * A negated property set !(p1|^p2|...): one link by a predicate none of its PPIRINode children
 * names, forward for the children of direction 0 and backward for those of direction 1.
 */
public class PPNegatedNode extends PPNode {

  /**
   * The children are read by the visitor itself, so they are not visited on their own.
   */
  @Override
  public String accept(PPSQLTransVisitor visitor) throws RDFException {
    return visitor.visit(this, new String[0]);
  }

  @Override
  String visit(PPSQLTransVisitor visitor, String[] subQueries) throws RDFException {
    return visitor.visit(this, subQueries);
  }
}
