package oracle.spatial.rdf.server;

/**
 * A sequence path (p1/p2/...): its children, followed one after the other.
 */
public class PPSeqNode extends PPNode {

  @Override
  String visit(PPSQLTransVisitor visitor, String[] subQueries) throws RDFException {
    return visitor.visit(this, subQueries);
  }
}
