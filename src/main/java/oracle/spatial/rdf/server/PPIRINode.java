/*
 * Holds the predicate atom of one step of a property path; PPNode.accept hands this node and its
 * children's SQL to the PPIRINode overload of PPSQLTransVisitor.visit.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * One predicate IRI of a path.
 */
public class PPIRINode extends PPNode {

  private final ASTTripleAtom predAtom;

  public PPIRINode(ASTTripleAtom predAtom) {
    this.predAtom = predAtom;
  }

  public ASTTripleAtom getPredAtom() {
    return predAtom;
  }

  @Override
  String visit(PPSQLTransVisitor visitor, String[] subQueries) throws RDFException {
    // The static type of this selects visit(PPIRINode, String[]) at compile time, so each PPNode
    // subclass needs its own override.
    return visitor.visit(this, subQueries);
  }
}
