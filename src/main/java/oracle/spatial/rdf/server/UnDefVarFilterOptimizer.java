package oracle.spatial.rdf.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Rewrites a filter for the variables that are not in its scope, which are unbound wherever it
 * is evaluated: BOUND of one becomes the boolean special node (id -1) false, and any other use an
 * UNDEF node, whose columns are NULL, so the expression reads no column of a same-named variable
 * outside the scope. EXISTS patterns bind their own variables and are left as they are.
 */
public class UnDefVarFilterOptimizer implements SparqlFilterOptimizer, sparqlParseTreeConstants {

  /** Upper-cased: the variables of the scope, and those the caller adds for a top-level filter. */
  private final Set<String> defined = new HashSet<String>();

  public UnDefVarFilterOptimizer(Set<String> scopeVars, Set<String> allInScopeVars,
                                 Set<String> pfInScopeVars, SQLGenContext ctx) {
    for (Set<String> set : Arrays.asList(scopeVars, allInScopeVars, pfInScopeVars))
      for (String v : set)
        defined.add(v.toUpperCase());
  }

  @Override
  public Node optimizeFilter(Node filter) throws FilterException {
    return rewrite((SimpleNode) filter);
  }

  private SimpleNode rewrite(SimpleNode n) {
    if (n.id == JJTEXISTSFUNC || n.id == JJTNOTEXISTSFUNC)
      return n;
    if (n.id == JJTTRIPLEATOM && ((ASTTripleAtom) n).type == 0 && !defined.contains(n.name.toUpperCase()))
      return new SimpleNode(JJTUNDEF);
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      SimpleNode c = (SimpleNode) n.jjtGetChild(i);
      SimpleNode r = rewrite(c);
      if (r != c) {
        n.jjtAddChild(r, i);
        r.jjtSetParent(n);
      }
    }
    if (n.id == JJTBUILTINCALL && "BOUND".equals(n.name) && ((SimpleNode) n.jjtGetChild(0)).id == JJTUNDEF) {
      SimpleNode f = new SimpleNode(-1);
      f.name = "false";
      return f;
    }
    return n;
  }
}
