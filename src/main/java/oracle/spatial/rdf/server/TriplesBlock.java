package oracle.spatial.rdf.server;

import java.sql.SQLException;
import java.util.Collections;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * One triple pattern of a basic graph pattern: subject, predicate and object as Elements, or,
 * when the predicate is a property path, that path (the predicate is then an Element of type 8).
 * A constant subject or object of a path is its start or end node.
 */
public class TriplesBlock {

  private final Element subject;
  private final Element predicate;
  private final Element object;
  private final PPNode path;

  /**
   * @param predicate a TripleAtom, or a path node of the parser (PathSequence, PathMod, ...)
   */
  public TriplesBlock(Node subject, Node predicate, Node object, SQLGenContext ctx) {
    this.subject = getElementForNode((ASTTripleAtom) subject, ctx);
    this.object = getElementForNode((ASTTripleAtom) object, ctx);
    if (predicate instanceof ASTTripleAtom) {
      this.predicate = getElementForNode((ASTTripleAtom) predicate, ctx);
      this.path = null;
    }
    else {
      this.predicate = new Element(8, "", "", null, true);
      this.path = toPath((SimpleNode) predicate);
      if (isConstant((ASTTripleAtom) subject))
        path.setStartNodes(Collections.singleton((ASTTripleAtom) subject));
      if (isConstant((ASTTripleAtom) object))
        path.setEndNodes(Collections.singleton((ASTTripleAtom) object));
    }
  }

  private static boolean isConstant(ASTTripleAtom atom) {
    return atom.type >= 1 && atom.type <= 5;
  }

  /**
   * The path of a parser path node. An inverse (^) turns the direction of the node it holds.
   */
  private static PPNode toPath(SimpleNode node) {
    PPNode path;
    switch (node.id) {
    case sparqlParseTreeConstants.JJTTRIPLEATOM:
      return new PPIRINode((ASTTripleAtom) node);
    case sparqlParseTreeConstants.JJTPATHINVERSE:
      path = toPath((SimpleNode) node.jjtGetChild(0));
      path.invert();
      return path;
    case sparqlParseTreeConstants.JJTPATHSEQUENCE:
      path = new PPSeqNode();
      break;
    case sparqlParseTreeConstants.JJTPATHALTERNATIVE:
      path = new PPAltNode();
      break;
    case sparqlParseTreeConstants.JJTPATHMOD:
      path = new PPModNode(node.name);
      break;
    default:
      path = new PPNegatedNode();
    }
    for (int i = 0; i < node.jjtGetNumChildren(); i++)
      path.addChild(toPath((SimpleNode) node.jjtGetChild(i)));
    return path;
  }

  public Element getSubject() {
    return subject;
  }

  public Element getPredicate() {
    return predicate;
  }

  public Element getObject() {
    return object;
  }

  public boolean hasPropertyPath() {
    return path != null;
  }

  public PPNode getPath() {
    return path;
  }

  @Override
  public String toString() {
    return subject + " " + (path != null ? "(path)" : predicate.toString()) + " " + object;
  }

  /**
   * The Element of a term. An IRI's or literal's value ID is looked up in the network (see
   * SQLGenContext.getValueID); a database error there is thrown as an IllegalStateException.
   */
  public static Element getElementForNode(ASTTripleAtom atom, SQLGenContext ctx) {
    switch (atom.type) {
    case 0:
      return new Element(0, atom.name.toUpperCase(), atom.name, null, true);
    case 9:
      return new Element(9, atom.getBindVar().getBVStr(), atom.name, null, true);
    case 1: case 2: case 3: case 4: case 5:
      Long id;
      try {
        id = ctx.getValueID(atom);
      }
      catch (SQLException e) {
        throw new IllegalStateException("Cannot look up the value ID of " + atom.name + ": " +
                                        e.getMessage(), e);
      }
      String term = atom.type == 1 ? "<" + atom.name + ">" : "\"" + atom.name + "\"" +
        (atom.litLang != null ? "@" + atom.litLang : atom.litType != null ? "^^<" + atom.litType + ">" : "");
      return new Element(atom.type, term, atom.name, id, id != null);
    default:
      return new Element(atom.type, atom.name, atom.name, null, true);
    }
  }

  /**
   * A subject, predicate or object: its type is the term's atom type (0 variable, 1 IRI, 2 to 5
   * literals, 7 SYS_CONTEXT call, 9 and 10 bind variables), or 8 for a path. getName() names it
   * in the BGP: a variable by its upper-cased name, a bind variable by its BindVar string, a
   * constant by its term text. A constant has a canonical ID when the network holds it; it
   * exists() only then. Other elements exist and have no ID.
   */
  public static class Element {

    private final int type;
    private final String name;
    private final String valueName;
    private final Long canonicalID;
    private final boolean exists;

    Element(int type, String name, String valueName, Long canonicalID, boolean exists) {
      this.type = type;
      this.name = name;
      this.valueName = valueName;
      this.canonicalID = canonicalID;
      this.exists = exists;
    }

    public int getType() {
      return type;
    }

    public boolean isVariable() {
      return type == 0;
    }

    public boolean isURI() {
      return type == 1;
    }

    public boolean isSysCtxFunction() {
      return type == 7;
    }

    public boolean isBindVariable() {
      return type == 9;
    }

    public boolean isOraBindVariable() {
      return type == 10;
    }

    public boolean exists() {
      return exists;
    }

    public Long getCanonicalID() {
      return canonicalID;
    }

    public String getName() {
      return name;
    }

    /** The IRI or the literal's lexical form; a variable's name as written. */
    public String getValueName() {
      return valueName;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Element && ((Element) o).type == type && ((Element) o).name.equals(name);
    }

    @Override
    public int hashCode() {
      return name.hashCode() * 31 + type;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
