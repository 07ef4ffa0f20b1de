package oracle.spatial.rdf.server.parser.sparql;

/** One ORDER BY key (child 0), sorted in direction dir: "ASC" or "DESC". */
public class ASTOrderCondition extends SimpleNode {

  public String dir = "ASC";

  public ASTOrderCondition(int id) {
    super(id);
  }

  public ASTOrderCondition(sparqlParse p, int id) {
    super(p, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    return dir + "(" + jjtGetChild(0).printSPARQLText() + ") ";
  }
}
