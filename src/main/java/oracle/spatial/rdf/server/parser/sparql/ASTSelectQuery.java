package oracle.spatial.rdf.server.parser.sparql;

/** A SELECT query or subquery. */
public class ASTSelectQuery extends SimpleNode {

  /**
   * Set when the query has no graph mask of its own, so that a GRAPH around it stays in scope
   * inside. No syntax gives a query its own mask.
   */
  public boolean noGraphMask = true;

  private SparqlSelectDescriptor selDesc;

  public ASTSelectQuery(int id) {
    super(id);
  }

  public ASTSelectQuery(sparqlParse p, int id) {
    super(p, id);
  }

  /** The SELECT clause of the query, read on the first call. */
  public SparqlSelectDescriptor getselDesc() {
    if (selDesc == null)
      selDesc = new SparqlSelectDescriptor(this);
    return selDesc;
  }
}
