package oracle.spatial.rdf.server.parser.sparql;

/** A node of the tree that sparqlParse builds. */
public interface Node {

  /** Called when the node becomes the current node of the parser, before its children. */
  public void jjtOpen();

  /** Called after all children have been added. */
  public void jjtClose();

  public void jjtSetParent(Node n);

  public Node jjtGetParent();

  /** Puts n at position i, growing the children as needed. */
  public void jjtAddChild(Node n, int i);

  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();

  /** Drops the children and makes room for n new ones, to be added at 0 to n-1. */
  public void jjtSetInitCapacity(int n);

  /** The subtree as SPARQL text. */
  public String printSPARQLText() throws ParseException;

  /** A copy of this node and everything under it, with no parent. */
  public Node cloneSubTree();
}
