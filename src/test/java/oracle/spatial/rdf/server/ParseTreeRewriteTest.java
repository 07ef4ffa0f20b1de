/*
 * Checks the OptimizerUtils tests that look for aggregates, built-ins and simple equality
 * disjunctions in filter expressions, and the rewrite of such disjunctions into IN lists by
 * SimpleDisjunctionRewriteOptimizer. Each query puts the fixed triple ?r ex:p ?s before the given
 * text, so its FILTERs follow as children 1, 2 and so on of the group. The filter helper then
 * reaches an expression by a fixed child path. The optimizer changes the parsed tree in place, so
 * the tests read the filter again after optimizeQuery.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/** The tests and rewrites of parsed queries: OptimizerUtils, SimpleDisjunctionRewriteOptimizer. */
class ParseTreeRewriteTest {

  /**
   * The leading triple is child 0 of the group, which makes the first FILTER child 1 and is why
   * filter counts from 1.
   */
  static Node query(String where) throws Exception {
    return new sparqlParse(new StringReader("PREFIX ex: <http://ex.org/> SELECT * WHERE { ?r ex:p ?s "
        + where + " }")).Query();
  }

  /** The expression of the i-th FILTER (from 1) of the query's pattern. */
  static Node filter(Node query, int i) {
    // A fixed index path from the query to the expression; it fits only the query shape that query
    // builds.
    return query.jjtGetChild(0).jjtGetChild(1).jjtGetChild(i).jjtGetChild(0).jjtGetChild(0);
  }

  static Node expr(String filter) throws Exception {
    return filter(query("FILTER (" + filter + ")"), 1);
  }

  @Test
  void findsAggregatesAndBuiltInsInAnExpressionButNotInItsExists() throws Exception {
    // Standard aggregates and an IRI under aggExtensions both count as aggregates, but only the
    // latter counts as an extension aggregate.
    assertTrue(OptimizerUtils.containsAggregate(expr("COUNT(?s) > 1")));
    assertTrue(OptimizerUtils.containsAggregate(expr("<http://xmlns.oracle.com/rdf/aggExtensions/med>(?s) > 1")));
    assertTrue(OptimizerUtils.containsExtensionAggregate(expr("<http://xmlns.oracle.com/rdf/aggExtensions/med>(?s) > 1")));
    assertFalse(OptimizerUtils.containsExtensionAggregate(expr("ex:f(?s) > 1")));
    // An aggregate inside EXISTS is not counted for the enclosing expression.
    assertFalse(OptimizerUtils.containsAggregate(expr("EXISTS { SELECT (MAX(?s) AS ?m) WHERE { ?r ex:q ?s } }")));
    assertTrue(OptimizerUtils.containsNodeType(expr("?s > 1 && bound(?r)"), 85));

    String[] unmergeable = { "BNODE", "UUID", "STRUUID", "RAND" };
    // The built-in is found nested inside STR, and rand() written in lower case is still matched
    // by RAND in the list.
    assertTrue(OptimizerUtils.containsBuiltIn(expr("STR(?s) = STR(rand())"), unmergeable));
    assertFalse(OptimizerUtils.containsBuiltIn(expr("STR(?s) = 'x'"), unmergeable));
  }

  @Test
  void recognisesSimpleEqualityDisjunctions() throws Exception {
    // Every disjunct is an equality between one variable and a constant, in either order, and the
    // disjuncts may use different variables.
    assertTrue(OptimizerUtils.isSimpleEqualityDisjunction(expr("?r = ex:a || ex:b = ?r || ?s = 'x'@en")));
    // A non-equality, a variable on both sides, or an AND in place of an OR disqualifies the
    // expression.
    assertFalse(OptimizerUtils.isSimpleEqualityDisjunction(expr("?r = ex:a || ?r > ex:b")));
    assertFalse(OptimizerUtils.isSimpleEqualityDisjunction(expr("?r = ex:a || ?r = ?s")));
    assertFalse(OptimizerUtils.isSimpleEqualityDisjunction(expr("?r = ex:a && ?s = ex:b")));

    Node or = expr("?r = ex:a || ex:b = ?r");
    // On the single equality ex:b = ?r, the variable still comes first among the extracted
    // components; on the OR node itself the result is null.
    assertEquals("?r", OptimizerUtils.extractComponentsFromSimpleEqualityFilter(or.jjtGetChild(1))[0]
        .printSPARQLText().trim());
    assertNull(OptimizerUtils.extractComponentsFromSimpleEqualityFilter(or));
  }

  @Test
  void rewritesEqualityDisjunctionsIntoInLists() throws Exception {
    // The duplicate ex:a is dropped, so the IN node has four children: the variable, the IN name
    // node and the two distinct constants.
    Node one = query("FILTER (?r = ex:a || ?r = ex:b || ?r = ex:a)");
    new SimpleDisjunctionRewriteOptimizer().optimizeQuery(one);
    Node in = filter(one, 1);
    // The rewritten node has id 80 and its parent is the node with id 56.
    assertEquals(80, ((SimpleNode) in).id);
    assertEquals("IN", ((SimpleNode) in.jjtGetChild(1)).name);
    assertEquals(4, in.jjtGetNumChildren());
    assertEquals(56, ((SimpleNode) in.jjtGetParent()).id);

    // one IN list per variable, under the OR node
    Node two = query("FILTER (?r = ex:a || ?s = 1 || ?r = ex:b) FILTER (?r = ex:a || ?s > 1)");
    // Mixed variables give one IN list for ?r and one for ?s; the order of the constants is not
    // fixed, so either order passes.
    new SimpleDisjunctionRewriteOptimizer().optimizeQuery(two);
    String text = filter(two, 1).printSPARQLText();
    assertTrue(text.contains("(?r IN (<http://ex.org/a> , <http://ex.org/b> ) )")
        || text.contains("(?r IN (<http://ex.org/b> , <http://ex.org/a> ) )"), text);
    assertTrue(text.contains("(?s IN (1 ) )"), text);
    // The second FILTER has a ?s > 1 disjunct, so its root is a node with id 78 rather than an IN
    // list of id 80.
    assertEquals(78, ((SimpleNode) filter(two, 2)).id);
  }
}
