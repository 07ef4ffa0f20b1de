/*
 * Checks how BasicGraphPattern turns parsed SPARQL triples blocks into its element map, its triple
 * list and the IDs of constant terms. It also checks how SQLGenContext.setDataset resolves model
 * and graph names, and how a property path is built. Each test parses a pattern with sparqlParse,
 * takes its first triples block through block, and adds it to a fresh BasicGraphPattern with the
 * shared ctx. That context's connection is opened once on the network seeded from rdf_network.sql,
 * and the expected IDs are the ones that seed assigns.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/** The graph-pattern model over the database stand-in's RDF network (standin/db/rdf_network.sql). */
class BasicGraphPatternTest {

  /**
   * Shared by every test, so term lookups fill caches such as URImap that later assertions read.
   */
  static SQLGenContext ctx = new SQLGenContext();

  @BeforeAll
  static void connect() throws Exception {
    // Runs once before any test, so all methods here use this one connection through ctx.
    ctx.conn = DriverManager.getConnection("jdbc:standin:rdf;seed=standin/db/rdf_network.sql");
  }

  /** The first triples block of the query's pattern. */
  static SPARQLTriplesBlock block(String pattern) throws Exception {
    Node query = new sparqlParse(new StringReader(
        "PREFIX ex: <http://example.com/ns#> SELECT * WHERE { " + pattern + " }")).Query();
    // The child chain 0, 1, 0 is tied to the query text built above; a query of another shape
    // would need other indices.
    return new SPARQLTriplesBlock(query.jjtGetChild(0).jjtGetChild(1).jjtGetChild(0));
  }

  @Test
  void countsEachVariableByPositionAndDegree() throws Exception {
    BasicGraphPattern bgp = new BasicGraphPattern();
    bgp.addTriplesBlock(block("?e ex:worksFor ?d . ?e ex:name ?n . ?d ex:name 'R' . ?x ?p ?e"), ctx);

    // Keys are the upper-cased variable name and its position (0 subject, 1 predicate, 2 object),
    // so ?e as subject and ?e as object are separate entries.
    BasicGraphPattern.BGPElement eSubj = bgp.BGPelements.get("E,0");
    BasicGraphPattern.BGPElement eObj = bgp.BGPelements.get("E,2");
    assertEquals("Subject", eSubj.position);
    // ?e is the subject of two triples, which gives two occurrences and out-degree 2, while ?x ?p
    // ?e, with ?e as object, gives in-degree 1.
    assertEquals(2, eSubj.occurences);
    assertEquals(2, eSubj.out_degree);
    assertEquals(1, eSubj.in_degree);
    assertEquals("Object", eObj.position);
    assertEquals(1, eObj.occurences);
    // Both entries of ?e share one uniqueId, and ?d has a different one.
    assertEquals(eSubj.uniqueId, eObj.uniqueId);
    assertNotEquals(eSubj.uniqueId, bgp.BGPelements.get("D,2").uniqueId);
    assertEquals("Predicate", bgp.BGPelements.get("P,1").position);
    // variables only: E,0 E,2 D,0 D,2 N,2 X,0 P,1
    assertEquals(7, bgp.BGPelements.size());
    // Constant positions such as 'R' and ex:name add no entry, but all four triples are counted.
    assertEquals(4, bgp.numTriples());
  }

  @Test
  void keepsOptionalTriplesAfterTheMandatoryOnes() throws Exception {
    BasicGraphPattern bgp = new BasicGraphPattern();
    bgp.addTriplesBlock(block("?e ex:worksFor ?d"), ctx);
    bgp.addOptionalTriplesBlock(block("?e ex:salary ?s"), ctx);
    bgp.addTriplesBlock(block("?d ex:name ?n"), ctx);

    // Optional triples are kept at the end: the mandatory block added after the OPTIONAL one is
    // placed before it, so the optional ones start at index 2.
    assertEquals(2, bgp.optionalTbStartIdx);
    assertEquals("N", bgp.TBList.get(1).getObject().getName());
    assertEquals("S", bgp.TBList.get(2).getObject().getName());
    // Optional variables still get degrees; ?s is the object of one triple.
    assertEquals(1, bgp.BGPelements.get("S,2").in_degree);
  }

  @Test
  void looksUpTheIDsOfKnownTermsAndFindsNoneForUnknownOnes() throws Exception {
    BasicGraphPattern bgp = new BasicGraphPattern();
    bgp.addTriplesBlock(block("<http://example.com/emp/7369> ex:salary 800 . ?e ex:salary 1600 ."
        + " ?d ex:name 'RESEARCH'@en . ?d ex:unknown 'RESEARCH'"), ctx);
    List<TriplesBlock> tbs = bgp.TBList;

    // IDs come from the seeded network: the subject IRI has ID 1 and ex:salary has ID 7.
    assertEquals(1L, tbs.get(0).getSubject().getCanonicalID());
    assertEquals(7L, tbs.get(0).getPredicate().getCanonicalID());
    // 800 is written as an xsd:integer, held as an xsd:decimal; 1600 as both, one the other's canonical form
    assertEquals(8L, tbs.get(0).getObject().getCanonicalID());
    // The literal 1600 resolves to 15, and the language-tagged 'RESEARCH'@en resolves to 6.
    assertEquals(15L, tbs.get(1).getObject().getCanonicalID());
    assertEquals(6L, tbs.get(2).getObject().getCanonicalID());
    // Resolving a term also records its ID as a string in ctx.URImap, keyed by the fully expanded
    // IRI.
    assertEquals("7", ctx.URImap.get("http://example.com/ns#salary"));

    TriplesBlock.Element unknown = tbs.get(3).getPredicate();
    // A term that the network lacks reports exists() as false and has a null canonical ID.
    assertFalse(unknown.exists());
    assertNull(unknown.getCanonicalID());
    assertFalse(tbs.get(3).getObject().exists()); // a plain literal, not the language one
    assertTrue(tbs.get(3).getSubject().exists());
    // A variable subject counts as existing but has no canonical ID.
    assertNull(tbs.get(3).getSubject().getCanonicalID());
  }

  @Test
  void setsTheDatasetsIDsAndLinkRows() throws Exception {
    SQLGenContext c = new SQLGenContext();
    c.conn = ctx.conn;
    // One default model, no default graphs, and two named graphs, the second of which the network
    // lacks.
    c.setDataset(new String[] {"EMP_DEPT"}, List.of(), List.of("http://example.com/graph/hr", "http://example.com/none"));

    // EMP_DEPT resolves to model ID 1; the known named graph resolves to 11 and the unknown one to
    // 0, which keeps its place in the array.
    assertArrayEquals(new long[] {1}, c.defaultMIDs);
    assertArrayEquals(new long[] {11, 0}, c.namedGIDs);
    // defaultGraph and namedGraphs hold SQL subqueries over link rows; counting them gives 5 rows
    // for the model and 3 for the named graph.
    assertEquals(5, count(c.defaultGraph));
    assertEquals(3, count(c.namedGraphs));

    // An unknown model name fails with RDFException, and the message names the model.
    RDFException e = assertThrows(RDFException.class,
        () -> c.setDataset(new String[] {"NO_SUCH"}, List.of(), List.of()));
    assertEquals("Unknown RDF model NO_SUCH", e.getMessage());
  }

  static int count(String links) throws Exception {
    // Wraps the subquery in SELECT COUNT(*) and reads the one row it returns; the try block closes
    // the ResultSet.
    try (ResultSet rs = ctx.conn.createStatement().executeQuery("SELECT COUNT(*) FROM (" + links + ")")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void buildsAPathWithItsInverseAndItsConstantEnd() throws Exception {
    BasicGraphPattern bgp = new BasicGraphPattern();
    bgp.addTriplesBlock(block("?a (ex:worksFor/^ex:worksFor)* <http://example.com/emp/7369>"), ctx);
    TriplesBlock tb = bgp.TBList.get(0);

    assertEquals(8, tb.getPredicate().getType());
    // The outer * becomes a PPModNode with modifier 1 whose child is the sequence; the plain step
    // has direction 0 and the inverted ^ex:worksFor step has direction 1.
    PPModNode star = (PPModNode) tb.getPath();
    assertEquals(1, star.getModifier());
    PPSeqNode seq = (PPSeqNode) star.getChild(0);
    assertEquals(0, seq.getChild(0).getDirection());
    assertEquals(1, seq.getChild(1).getDirection());
    // The subject ?a is a variable, so the path has no constrained start, while the constant IRI
    // object becomes its end node.
    assertFalse(star.hasConstrainedStart());
    assertEquals("http://example.com/emp/7369", star.getEndNodes().iterator().next().name);
  }
}
