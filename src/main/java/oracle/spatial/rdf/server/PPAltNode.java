package oracle.spatial.rdf.server;

/**
 * An alternative path (p1|p2|...): any one of its children.
 */
public class PPAltNode extends PPNode {

  @Override
  String visit(PPSQLTransVisitor visitor, String[] subQueries) throws RDFException {
    return visitor.visit(this, subQueries);
  }
}
