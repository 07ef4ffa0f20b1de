package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Tests on the parse tree of an expression (node numbers of sparqlParse's tree). They look at
 * the expression itself: the group graph pattern of an EXISTS in it is not searched.
 */
public class OptimizerUtils implements sparqlParseTreeConstants
{
  private OptimizerUtils() {
  }

  /** True when the expression holds an aggregate, a SPARQL one or an extension aggregate. */
  public static boolean containsAggregate(Node tree) {
    return containsNodeType(tree, JJTAGGREGATE) || containsExtensionAggregate(tree);
  }

  /** True when the expression holds a node of type id. */
  public static boolean containsNodeType(Node tree, int id) {
    if (((SimpleNode) tree).id == id)
      return true;
    if (((SimpleNode) tree).id == JJTGROUPGRAPHPATTERN)
      return false;
    for (int i = 0; i < tree.jjtGetNumChildren(); i++)
      if (containsNodeType(tree.jjtGetChild(i), id))
        return true;
    return false;
  }

  /** True when the expression calls a function of the aggregate extensions' namespace. */
  public static boolean containsExtensionAggregate(Node tree) {
    SimpleNode n = (SimpleNode) tree;
    if (n.id == JJTFUNCTIONCALL && n.name != null && n.name.startsWith(RDFConstants.oraexta))
      return true;
    if (n.id == JJTGROUPGRAPHPATTERN)
      return false;
    for (int i = 0; i < tree.jjtGetNumChildren(); i++)
      if (containsExtensionAggregate(tree.jjtGetChild(i)))
        return true;
    return false;
  }

  /** True when the expression calls one of the built-in functions named (in any case). */
  public static boolean containsBuiltIn(Node tree, String[] names) {
    SimpleNode n = (SimpleNode) tree;
    if (n.id == JJTBUILTINCALL)
      for (String name : names)
        if (name.equalsIgnoreCase(n.name))
          return true;
    if (n.id == JJTGROUPGRAPHPATTERN)
      return false;
    for (int i = 0; i < tree.jjtGetNumChildren(); i++)
      if (containsBuiltIn(tree.jjtGetChild(i), names))
        return true;
    return false;
  }

  /**
   * True for an OR (||) of simple equalities only, each a variable = a constant term, such as
   * ?r = &lt;x&gt; || ?r = &lt;y&gt; || ?s = 1.
   */
  public static boolean isSimpleEqualityDisjunction(Node tree) {
    if (((SimpleNode) tree).id != JJTCONDITIONALOREXPRESSION)
      return false;
    for (int i = 0; i < tree.jjtGetNumChildren(); i++)
      if (extractComponentsFromSimpleEqualityFilter(tree.jjtGetChild(i)) == null)
        return false;
    return true;
  }

  /**
   * The variable and the constant of a simple equality (?v = term or term = ?v), in that order;
   * null for any other expression. The constant is an IRI or a literal.
   */
  public static ASTTripleAtom[] extractComponentsFromSimpleEqualityFilter(Node tree) {
    if (((SimpleNode) tree).id != JJTRELATIONALEXPRESSION || tree.jjtGetNumChildren() != 3 ||
        !"=".equals(((SimpleNode) tree.jjtGetChild(1)).name))
      return null;
    ASTTripleAtom left = atom(tree.jjtGetChild(0)), right = atom(tree.jjtGetChild(2));
    if (left == null || right == null)
      return null;
    if (left.type == 0 && isConstant(right))
      return new ASTTripleAtom[] { left, right };
    if (right.type == 0 && isConstant(left))
      return new ASTTripleAtom[] { right, left };
    return null;
  }

  private static ASTTripleAtom atom(Node n) {
    return ((SimpleNode) n).id == JJTTRIPLEATOM ? (ASTTripleAtom) n : null;
  }

  private static boolean isConstant(ASTTripleAtom a) {
    return a.type >= 1 && a.type <= 5;
  }
}
