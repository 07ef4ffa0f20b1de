package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;

/**
 * A node of a property path. Its direction is 0 when it is followed forward and 1 when it is
 * inverted (^). The start and end nodes, when set, are the terms a path's subject and object are
 * known to take: a constant subject or object, or the values a filter allows.
 */
public abstract class PPNode {

  private final List<PPNode> children = new ArrayList<PPNode>();
  private int direction = 0;
  private Set<ASTTripleAtom> startNodes = null;
  private Set<ASTTripleAtom> endNodes = null;

  /**
   * The SQL of this path: the children's SQL first, then this node's from it.
   */
  public String accept(PPSQLTransVisitor visitor) throws RDFException {
    String[] subQueries = new String[children.size()];
    for (int i = 0; i < subQueries.length; i++)
      subQueries[i] = children.get(i).accept(visitor);
    return visit(visitor, subQueries);
  }

  abstract String visit(PPSQLTransVisitor visitor, String[] subQueries) throws RDFException;

  void addChild(PPNode child) {
    children.add(child);
  }

  void invert() {
    direction = 1 - direction;
  }

  public int getNumChildren() {
    return children.size();
  }

  public PPNode getChild(int i) {
    return children.get(i);
  }

  public int getDirection() {
    return direction;
  }

  public Set<ASTTripleAtom> getStartNodes() {
    return startNodes;
  }

  public void setStartNodes(Set<ASTTripleAtom> nodes) {
    startNodes = nodes;
  }

  public Set<ASTTripleAtom> getEndNodes() {
    return endNodes;
  }

  public void setEndNodes(Set<ASTTripleAtom> nodes) {
    endNodes = nodes;
  }

  public boolean hasConstrainedStart() {
    return startNodes != null && !startNodes.isEmpty();
  }

  public boolean hasConstrainedEnd() {
    return endNodes != null && !endNodes.isEmpty();
  }
}
