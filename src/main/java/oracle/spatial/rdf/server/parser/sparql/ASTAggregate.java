package oracle.spatial.rdf.server.parser.sparql;

/** An aggregate: name COUNT, SUM, MIN, MAX, AVG, SAMPLE or GROUP_CONCAT; no child for COUNT(*). */
public class ASTAggregate extends SimpleNode {

  public boolean distinct;
  /** The SEPARATOR of GROUP_CONCAT, or null. */
  public String separator;

  public ASTAggregate(int id) {
    super(id);
  }

  public ASTAggregate(sparqlParse p, int id) {
    super(p, id);
  }

  @Override
  public String printSPARQLText() throws ParseException {
    StringBuffer buf = new StringBuffer(name + "(" + (distinct ? "DISTINCT " : ""));
    buf.append(jjtGetNumChildren() == 0 ? "* " : jjtGetChild(0).printSPARQLText());
    if (separator != null) {
      buf.append("; SEPARATOR = " + ASTTripleAtom.quote(separator) + " ");
    }
    return buf.append(") ").toString();
  }
}
