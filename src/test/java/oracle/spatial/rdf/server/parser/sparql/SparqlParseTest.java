/*
 * Checks the generated SPARQL parser against the tree that the translator reads. A single query
 * that uses most forms is parsed, and the test asserts both the numeric node ids the translator
 * relies on and the node found at given child paths. The tree is then printed back as SPARQL,
 * reparsed and compared with the original, and several malformed queries check the line and column
 * that ParseException reports.
 */
package oracle.spatial.rdf.server.parser.sparql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class SparqlParseTest {

  static final String QUERY = String.join("\n",
      "BASE <http://example.org/base/>",
      "PREFIX ex: <http://example.org/ns#>",
      "SELECT DISTINCT ?s (COUNT(DISTINCT ?o) AS ?n) FROM <g1> FROM NAMED ex:g2",
      "WHERE {",
      "  ?s a ex:C ; ex:p/ex:q* ?o , _:b ; ^ex:r|!(ex:t) [ ex:v \"x\"@en ] .",
      "  OPTIONAL { ?s ex:w 'it\\'s'^^ex:dt } MINUS { ?s ex:z -5 }",
      "  { ?s ex:a ?x } UNION { ?s ex:b ?x }",
      "  GRAPH ?g { ?s ex:d 1.5e0 }",
      "  FILTER (?o = ex:x1 || ?o = ex:x1) FILTER NOT EXISTS { ?s ex:e true }",
      "  BIND (?n * 2 + 1 AS ?m)",
      "  VALUES (?a ?b) { (1 \"two\") (UNDEF ex:three) }",
      "  { SELECT ?s WHERE { ?s ex:f ?y } ORDER BY ?y LIMIT 1 }",
      "  FILTER (?x IN (1, 2) && !bound(?z) && ex:fn(?x) > 2)",
      "}",
      "GROUP BY ?s (STR(?s) AS ?k) HAVING (COUNT(*) > 1) (SUM(?v) < 10)",
      "ORDER BY DESC(?n) LIMIT 10 OFFSET 5");

  /**
   * Query() returns the root node, and its child 0 is the SELECT query.
   */
  static SimpleNode parse(String query) throws ParseException {
    return new sparqlParse(new StringReader(query)).Query();
  }

  /**
   * Follows the child indexes in order; with no path it returns n itself.
   */
  static SimpleNode at(Node n, int... path) {
    for (int i : path)
      n = n.jjtGetChild(i);
    return (SimpleNode) n;
  }

  /**
   * Depth-first, this collects the id of every node below n, n included.
   */
  static void ids(Node n, Set<Integer> seen) {
    seen.add(((SimpleNode) n).id);
    for (int i = 0; i < n.jjtGetNumChildren(); i++)
      ids(n.jjtGetChild(i), seen);
  }

  @Test
  void parsesEachFormIntoTheNodeIdsTheTranslatorReads() throws Exception {
    // Each listed id is asserted equal to its generated constant, so a renumbered grammar fails
    // here before the translator sees it; each id must also occur in the tree of QUERY.
    int[] fixed = { 7, 8, 14, 15, 16, 17, 18, 19, 20, 21, 22, 48, 49, 50, 51, 56, 73, 79, 80, 81, 89, 91 };
    assertArrayEquals(fixed, new int[] { sparqlParseTreeConstants.JJTSELECTQUERY,
        sparqlParseTreeConstants.JJTSELECTCLAUSE, sparqlParseTreeConstants.JJTGROUPCLAUSE,
        sparqlParseTreeConstants.JJTGROUPCONDITION, sparqlParseTreeConstants.JJTHAVINGCLAUSE,
        sparqlParseTreeConstants.JJTHAVINGCONDITION, sparqlParseTreeConstants.JJTORDERCLAUSE,
        sparqlParseTreeConstants.JJTORDERCONDITION, sparqlParseTreeConstants.JJTLIMITOFFSETCLAUSES,
        sparqlParseTreeConstants.JJTLIMITCLAUSE, sparqlParseTreeConstants.JJTOFFSETCLAUSE,
        sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN, sparqlParseTreeConstants.JJTGRAPHPATTERNNOTTRIPLES,
        sparqlParseTreeConstants.JJTUNIONGRAPHPATTERN, sparqlParseTreeConstants.JJTGRAPHGRAPHPATTERN,
        sparqlParseTreeConstants.JJTFILTER, sparqlParseTreeConstants.JJTTRIPLEATOM,
        sparqlParseTreeConstants.JJTCONDITIONALANDEXPRESSION, sparqlParseTreeConstants.JJTRELATIONALEXPRESSION,
        sparqlParseTreeConstants.JJTCOMPARISONOPERATOR, sparqlParseTreeConstants.JJTAGGREGATE,
        sparqlParseTreeConstants.JJTUNDEF });

    SimpleNode select = at(parse(QUERY), 0);
    Set<Integer> seen = new TreeSet<>();
    ids(select, seen);
    for (int id : fixed)
      assertTrue(seen.contains(id), "no node " + id);

    // The SELECT query's children are DISTINCT, FROM, FROM NAMED, WHERE, GROUP BY, HAVING, ORDER
    // BY and LIMIT/OFFSET, at indexes 0 to 7.
    assertEquals("DISTINCT", at(select, 0).name);
    assertEquals("http://example.org/base/g1", at(select, 1, 0).name);
    SimpleNode where = at(select, 3);
    // a, the path, the blank node's own triple, then the triple that names it
    assertEquals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", at(where, 0, 0, 1).name);
    // ex:p/ex:q* becomes a path sequence node in the predicate position.
    assertEquals(sparqlParseTreeConstants.JJTPATHSEQUENCE, at(where, 0, 1, 1).id);
    assertEquals("_bn_b", at(where, 0, 2, 2).name);
    // The same node object is the subject of the blank node's triple and the object of the triple
    // that names it.
    assertEquals(at(where, 0, 3, 0), at(where, 0, 4, 2));
    assertEquals("it's", at(where, 1, 0, 0, 0, 0, 2).name);
    assertEquals(4, ((ASTTripleAtom) at(where, 0, 3, 2)).type);
    // The GRAPH pattern takes id 51, the graph-graph-pattern constant, and its first child is the
    // atom ?g.
    assertEquals(51, at(where, 4, 0).id);
    assertEquals(0, ((ASTTripleAtom) at(where, 4, 0, 0)).type);
    // FILTER: 49 over 56 over the expression; equal atoms are one map key
    SimpleNode or = at(where, 5, 0, 0);
    // Both ex:x1 atoms compare equal and hash alike, while ?o differs from ex:x1.
    assertEquals(at(or, 0, 2), at(or, 1, 2));
    assertEquals(at(or, 0, 2).hashCode(), at(or, 1, 2).hashCode());
    assertNotEquals(at(or, 0, 0), at(or, 0, 2));
    // The subquery is nested at child 9 as a SELECT query node of id 7.
    assertEquals(7, at(where, 9, 0, 0).id);
    // The IN node has four children: ?x, the IN operator and the two listed values.
    SimpleNode in = at(where, 10, 0, 0, 0);
    assertEquals("IN", at(in, 1).name);
    assertEquals(4, in.jjtGetNumChildren());
    // The group condition (STR(?s) AS ?k) has two children, the expression and the variable.
    assertEquals(2, at(select, 4, 1).jjtGetNumChildren());
    // COUNT(*) has no argument node.
    assertEquals(0, at(select, 5, 0, 0, 0).jjtGetNumChildren());
    assertEquals("DESC", ((ASTOrderCondition) at(select, 6, 0)).dir);
    assertEquals("10", at(select, 7, 0, 0).name);
    assertEquals("5", at(select, 7, 1, 0).name);
  }

  @Test
  void printsTheTreeAsSparqlThatParsesToTheSameTree() throws Exception {
    SimpleNode root = parse(QUERY);
    SimpleNode values = at(root, 0, 3, 8, 0);
    // Printing expands the prefixed name to its full IRI.
    assertEquals("( ?a ?b ) { ( 1 \"two\" ) ( UNDEF <http://example.org/ns#three> ) } ", values.printSPARQLText());
    // A VALUES clause over a single variable is printed in the parenthesised form, one row per
    // value.
    assertEquals("( ?s ) { ( <http://example.org/s> ) ( 2 ) } ",
        at(parse("SELECT * { } VALUES ?s { <http://example.org/s> 2 }"), 0, 2).printSPARQLText());

    String text = root.printSPARQLText();
    // The round trip is judged on the dumped tree, so equal printed text alone is not enough to
    // pass.
    assertEquals(root.dumpToStr(""), parse(text).dumpToStr(""));
    // A cloned subtree prints the same text as the tree it was cloned from.
    Node copy = root.cloneSubTree();
    assertEquals(text, copy.printSPARQLText());
  }

  @Test
  void syntaxErrorsNameTheirLineAndColumn() {
    ParseException e = assertThrows(ParseException.class, () -> parse("SELECT * WHERE {\n  ?s ?p }"));
    assertTrue(e.getMessage().contains("line 2, column 9"), e.getMessage());
    // ex: is never declared by a PREFIX here.
    e = assertThrows(ParseException.class, () -> parse("SELECT * WHERE { ?s ex:p ?o }"));
    assertTrue(e.getMessage().contains("Undefined prefix ex: at line 1, column 21"), e.getMessage());
    // The string literal is never closed.
    e = assertThrows(ParseException.class, () -> parse("SELECT * WHERE { ?s ?p \"abc }"));
    assertTrue(e.getMessage().contains("line 1, column 30"), e.getMessage());
    // The VALUES row has one value for two variables.
    e = assertThrows(ParseException.class, () -> parse("SELECT * { VALUES (?a ?b) { (1) } }"));
    assertTrue(e.getMessage().contains("line 1, column 29"), e.getMessage());
  }
}
