package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;

/**
 * The triple patterns of a BGP, in TBList: the mandatory ones first, the optional ones from
 * optionalTbStartIdx on; a triple's index in TBList is its link alias's (T0, T1, ...).
 * BGPelements counts how the BGP's variables and bind variables stand in it, by name and
 * position: key "X,0" is variable X as a subject, "X,1" as a predicate, "X,2" as an object.
 */
public class BasicGraphPattern {

  private static final String[] POSITIONS = {"Subject", "Predicate", "Object"};

  public List<TriplesBlock> TBList = new ArrayList<TriplesBlock>();
  public int optionalTbStartIdx = 0;
  public Map<String, BGPElement> BGPelements = new HashMap<String, BGPElement>();

  /**
   * One variable at one position. occurences counts the triples that hold it there; in_degree and
   * out_degree count the triples that hold the variable as object and as subject (at whatever
   * position the entry is); uniqueId numbers the variables in the order they first appear, the
   * same for all their positions.
   */
  public static class BGPElement {
    public String position;
    public int occurences;
    public int in_degree;
    public int out_degree;
    public int uniqueId;
  }

  /**
   * Adds the block's triples after the mandatory ones and before any optional one.
   */
  public void addTriplesBlock(SPARQLTriplesBlock block, SQLGenContext ctx) {
    for (Node tp : block.getTriplePatterns())
      TBList.add(optionalTbStartIdx++, toTriplesBlock(tp, ctx));
    countElements();
  }

  public void addOptionalTriplesBlock(SPARQLTriplesBlock block, SQLGenContext ctx) {
    for (Node tp : block.getTriplePatterns())
      TBList.add(toTriplesBlock(tp, ctx));
    countElements();
  }

  private static TriplesBlock toTriplesBlock(Node tp, SQLGenContext ctx) {
    return new TriplesBlock(tp.jjtGetChild(0), tp.jjtGetChild(1), tp.jjtGetChild(2), ctx);
  }

  public int numTriples() {
    return TBList.size();
  }

  private void countElements() {
    BGPelements.clear();
    Map<String, int[]> degrees = new HashMap<String, int[]>();
    Map<String, Integer> ids = new HashMap<String, Integer>();
    for (TriplesBlock tb : TBList) {
      TriplesBlock.Element[] elements = {tb.getSubject(), tb.getPredicate(), tb.getObject()};
      for (int pos = 0; pos < 3; pos++) {
        String name = varName(elements[pos]);
        if (name == null)
          continue;
        if (!ids.containsKey(name)) {
          ids.put(name, ids.size());
          degrees.put(name, new int[3]);
        }
        degrees.get(name)[pos]++;
        BGPElement e = BGPelements.get(name + "," + pos);
        if (e == null) {
          e = new BGPElement();
          e.position = POSITIONS[pos];
          e.uniqueId = ids.get(name);
          BGPelements.put(name + "," + pos, e);
        }
        e.occurences++;
      }
    }
    for (Map.Entry<String, BGPElement> entry : BGPelements.entrySet()) {
      String key = entry.getKey();
      int[] counts = degrees.get(key.substring(0, key.lastIndexOf(',')));
      entry.getValue().out_degree = counts[0];
      entry.getValue().in_degree = counts[2];
    }
  }

  /** A variable's name, a bind variable's BindVar name; null for other elements. */
  private static String varName(TriplesBlock.Element e) {
    if (e.isVariable())
      return e.getName();
    if (e.isBindVariable())
      return new ASTTripleAtom.BindVar(e.getName()).bvName;
    return null;
  }

  public String toString(String qPre) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < TBList.size(); i++)
      sb.append(qPre).append(i < optionalTbStartIdx ? "T" : "OPTIONAL T").append(i).append(": ")
        .append(TBList.get(i)).append("\n");
    return sb.toString();
  }
}
