package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.Node;

/**
 * A block of triple patterns as the query gives it: the parser's TriplesBlock node, whose children
 * are TriplePattern nodes (subject, predicate or path, object).
 */
public class SPARQLTriplesBlock {

  private final Node block;

  public SPARQLTriplesBlock(Node block) {
    this.block = block;
  }

  public List<Node> getTriplePatterns() {
    List<Node> patterns = new ArrayList<Node>(block.jjtGetNumChildren());
    for (int i = 0; i < block.jjtGetNumChildren(); i++)
      patterns.add(block.jjtGetChild(i));
    return patterns;
  }
}
