package oracle.spatial.rdf.server.parser.sparql;

/**
 * A term: type 0 variable (name without ? or $), 1 IRI, 2 number or boolean written as such
 * (litType is its datatype), 3 plain literal, 4 literal with language litLang, 5 literal with
 * datatype litType, 7 SYS_CONTEXT atom, 9 bind variable (bindId), 10 bind variable of a table.
 * Two atoms are equal when they denote the same term.
 */
public class ASTTripleAtom extends SimpleNode {

  public int type;
  public String litType;
  public String litLang;
  public int bindId;

  public ASTTripleAtom(int id) {
    super(id);
  }

  public ASTTripleAtom(sparqlParse p, int id) {
    super(p, id);
  }

  public ASTTripleAtom cloneNode() {
    return (ASTTripleAtom) cloneSubTree();
  }

  public BindVar getBindVar() {
    return new BindVar(bindId, name);
  }

  @Override
  public String printSPARQLText() {
    switch (type) {
    case 0:
      return "?" + name + " ";
    case 1:
      return "<" + name + "> ";
    case 3:
      return quote(name) + " ";
    case 4:
      return quote(name) + "@" + litLang + " ";
    case 5:
      return quote(name) + "^^<" + litType + "> ";
    default:
      return name + " ";
    }
  }

  static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
  }

  @Override
  public String toString() {
    return super.toString() + " " + printSPARQLText().trim();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ASTTripleAtom))
      return false;
    ASTTripleAtom a = (ASTTripleAtom) o;
    return type == a.type && bindId == a.bindId && java.util.Objects.equals(name, a.name)
        && java.util.Objects.equals(litType, a.litType) && java.util.Objects.equals(litLang, a.litLang);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(type, name, litType, litLang, bindId);
  }

  /**
   * A bind variable: its values come from the WITH entry BV<bindId> (columns VALUE_ID and TERM).
   * getBVStr() is the text a graph element names it by; BindVar(String) reads that text back.
   */
  public static class BindVar {

    public String bvName;
    private int bindId;

    public BindVar(int bindId, String bvName) {
      this.bindId = bindId;
      this.bvName = bvName;
    }

    public BindVar(String bvStr) {
      int at = bvStr.lastIndexOf('#');
      this.bvName = bvStr.substring(0, at);
      this.bindId = Integer.parseInt(bvStr.substring(at + 1));
    }

    public String getBVStr() {
      return bvName + "#" + bindId;
    }

    public String getAlias() {
      return "BV" + bindId;
    }

    public String getIdCol() {
      return getAlias() + ".VALUE_ID";
    }

    public String getTermCol() {
      return getAlias() + ".TERM";
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof BindVar && ((BindVar) o).bindId == bindId && ((BindVar) o).bvName.equals(bvName);
    }

    @Override
    public int hashCode() {
      return bvName.hashCode() * 31 + bindId;
    }
  }
}
