/*
 * Holds a parse-tree node's type id, its text and its children, and turns a subtree into SPARQL
 * text, a deep copy or an indented dump. The parser builds the tree through jjtOpen, jjtAddChild
 * and jjtClose, and later passes edit it in place by putting a new node at a child's position.
 * jjtAddChild does not set the child's parent, so a caller that adds or replaces a child must also
 * call jjtSetParent. printSPARQLText chooses an opening, a separator and a closing string by node
 * id, then recurses over the children in order.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Base of the tree nodes. id is the node type (sparqlParseTreeConstants); name holds the operator,
 * function, modifier or term that the node type reads (see the grammar, sparqlParse.jjt).
 */
public class SimpleNode implements Node, Cloneable, sparqlParseTreeConstants {

  /**
   * Set only through jjtSetParent or cloneSubTree, never by jjtAddChild.
   */
  protected Node parent;
  /**
   * Null until the first child is added. Its length is the child count, so slots not yet filled
   * count as children and hold null.
   */
  protected Node[] children;
  public int id;
  public String name;
  protected sparqlParse parser;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(sparqlParse p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) {
    parent = n;
  }

  public Node jjtGetParent() {
    return parent;
  }

  /**
   * The array grows to exactly i+1, so adding at 2 to an empty node gives three slots, with 0 and
   * 1 null. A child already at i is replaced, which is how a rewrite swaps one subtree for
   * another.
   */
  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    return (children == null) ? 0 : children.length;
  }

  /**
   * Any children already present are dropped.
   */
  public void jjtSetInitCapacity(int n) {
    children = new Node[n];
  }

  public Node cloneSubTree() {
    SimpleNode copy;
    try {
      // clone copies every field shallowly, including name, parser and a subclass's fields such as
      // an atom's type. The children array is replaced below so that the copy shares no child
      // nodes.
      copy = (SimpleNode) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
    // The copy is a detached root until a caller attaches it.
    copy.parent = null;
    if (children != null) {
      copy.children = new Node[children.length];
      for (int i = 0; i < children.length; i++) {
        copy.children[i] = children[i].cloneSubTree();
        copy.children[i].jjtSetParent(copy);
      }
    }
    return copy;
  }

  public String toString() {
    // An id outside the name table, such as -1 for a boolean special node, prints as its number.
    String type = (id >= 0 && id < jjtNodeName.length) ? jjtNodeName[id] : String.valueOf(id);
    return name == null ? type : type + " " + name;
  }

  /** One line per node, each child indented one space more than its parent. */
  public String dumpToStr(String prefix) {
    StringBuffer buf = new StringBuffer(prefix + toString() + "\n");
    for (int i = 0; i < jjtGetNumChildren(); i++) {
      buf.append(((SimpleNode) children[i]).dumpToStr(prefix + " "));
    }
    return buf.toString();
  }

  /**
   * Every term ends with a space, and an operator expression stands in parentheses, so the text
   * keeps the grouping of the tree.
   */
  public String printSPARQLText() throws ParseException {
    int n = jjtGetNumChildren();
    String op = name == null ? "" : name;
    String open = "", sep = "", close = "";
    switch (id) {
    case JJTQUERY: case JJTSELECTQUERY: case JJTLIMITOFFSETCLAUSES: case JJTGRAPHPATTERNNOTTRIPLES:
    case JJTTRIPLESBLOCK:
      break;
    case JJTSELECTCLAUSE:
      // name is the modifier, e.g. DISTINCT. With no items the clause prints "*".
      open = "SELECT " + (name == null ? "" : name + " ") + (n == 0 ? "* " : "");
      break;
    case JJTSELECTEXPR:
      open = "("; sep = "AS "; close = ") ";
      break;
    case JJTGROUPCONDITION:
      // One child is a plain grouping expression; two are an expression and the variable it is
      // bound AS.
      if (n > 1) {
        open = "("; sep = "AS "; close = ") ";
      }
      break;
    case JJTBIND:
      open = "BIND ("; sep = "AS "; close = ") ";
      break;
    case JJTDEFAULTGRAPHCLAUSE: open = "FROM "; break;
    case JJTNAMEDGRAPHCLAUSE: open = "FROM NAMED "; break;
    case JJTGROUPCLAUSE: open = "GROUP BY "; break;
    case JJTHAVINGCLAUSE: open = "HAVING "; break;
    case JJTORDERCLAUSE: open = "ORDER BY "; break;
    case JJTLIMITCLAUSE: open = "LIMIT "; break;
    case JJTOFFSETCLAUSE: open = "OFFSET "; break;
    case JJTGRAPHGRAPHPATTERN: open = "GRAPH "; break;
    case JJTSERVICEGRAPHPATTERN: open = "SERVICE " + (name == null ? "" : name + " "); break;
    case JJTOPTIONALGRAPHPATTERN: open = "OPTIONAL "; break;
    case JJTMINUSGRAPHPATTERN: open = "MINUS "; break;
    case JJTEXISTSFUNC: open = "EXISTS "; break;
    case JJTNOTEXISTSFUNC: open = "NOT EXISTS "; break;
    case JJTUNDEF: open = "UNDEF "; break;
    case JJTPATHINVERSE: open = "^"; break;
    case JJTUNARYEXPRESSION: open = op; break;
    case JJTCOMPARISONOPERATOR: open = op + " "; break;
    case JJTUNIONGRAPHPATTERN: sep = "UNION "; break;
    case JJTTRIPLEPATTERN: close = ". "; break;
    case JJTHAVINGCONDITION: open = "("; close = ") "; break;
    case JJTFILTER: open = "FILTER ("; close = ") "; break;
    case JJTGROUPGRAPHPATTERN: open = "{ "; close = "} "; break;
    // The modifier follows the closing parenthesis, e.g. "(<p> )* ".
    case JJTPATHMOD: open = "("; close = ")" + op + " "; break;
    case JJTPATHALTERNATIVE: open = "("; sep = "| "; close = ") "; break;
    case JJTPATHSEQUENCE: open = "("; sep = "/ "; close = ") "; break;
    case JJTPATHNEGATEDPROPERTYSET: open = "!("; sep = "| "; close = ") "; break;
    case JJTCONDITIONALOREXPRESSION: open = "("; sep = "|| "; close = ") "; break;
    case JJTCONDITIONALANDEXPRESSION: open = "("; sep = "&& "; close = ") "; break;
    case JJTADDITIVEEXPRESSION: case JJTMULTIPLICATIVEEXPRESSION:
      open = "("; sep = op + " "; close = ") ";
      break;
    case JJTBUILTINCALL: open = op + "("; sep = ", "; close = ") "; break;
    case JJTFUNCTIONCALL: open = "<" + op + ">("; sep = ", "; close = ") "; break;
    case JJTRELATIONALEXPRESSION:
      // IN and NOT IN: the values after the operator form a list.
      if (((SimpleNode) jjtGetChild(1)).name.endsWith("IN")) {
        StringBuffer buf = new StringBuffer("(" + jjtGetChild(0).printSPARQLText()
            + jjtGetChild(1).printSPARQLText() + "(");
        // The values start at child 2. For ?x IN (1, 2) this gives "(?x IN (1 , 2 ) ) ".
        for (int i = 2; i < n; i++) {
          buf.append(i > 2 ? ", " : "").append(jjtGetChild(i).printSPARQLText());
        }
        return buf.append(") ) ").toString();
      }
      open = "("; close = ") ";
      break;
    default:
      // Any id not listed above fails, and that fails the print of every ancestor.
      throw new ParseException("No SPARQL text for node " + this);
    }
    StringBuffer buf = new StringBuffer(open);
    for (int i = 0; i < n; i++) {
      SimpleNode child = (SimpleNode) jjtGetChild(i);
      buf.append(i > 0 ? sep : "");
      // The VALUES keyword is written by the parent, before the block's own text.
      if (child.id == JJTDATABLOCK) {
        buf.append("VALUES ");
      } else if (id == JJTSELECTQUERY && child.id == JJTGROUPGRAPHPATTERN) {
        buf.append("WHERE ");
      }
      buf.append(child.printSPARQLText());
    }
    return buf.append(close).toString();
  }
}
