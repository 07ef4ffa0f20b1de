package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.DriverManager;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/** A user's hint text becoming optimizer hints and query options of a BGP's SQL. */
class HintTest {

  static final String TWO_PATTERNS = "?e ex:worksFor ?d . ?d ex:name ?n";
  static SQLGenContext ctx = new SQLGenContext();

  @BeforeAll
  static void connect() throws Exception {
    ctx.conn = DriverManager.getConnection("jdbc:standin:rdf;seed=standin/db/rdf_network.sql");
  }

  /** BGP 3 of the pattern, projecting its variables, with the user hint, ready for toSQL. */
  static SimpleBGP bgp(String pattern, boolean insideExists, String hint) throws Exception {
    Node query = new sparqlParse(new StringReader(
        "PREFIX ex: <http://example.com/ns#> SELECT * WHERE { " + pattern + " }")).Query();
    SimpleBGP bgp = new SimpleBGP(3, ctx, insideExists);
    bgp.addTriplesBlock(new SPARQLTriplesBlock(query.jjtGetChild(0).jjtGetChild(1).jjtGetChild(0)));
    bgp.addProjectVars(bgp.getBGPVars());
    bgp.addUserHint(hint);
    bgp.popSPMAuxTabsInfo();
    return bgp;
  }

  @Test
  void leadingAndUseNlOverTwoTriplePatterns() throws Exception {
    // inside EXISTS the link aliases t0, t1 of BGP 3 are T3_0, T3_1
    SimpleBGP bgp = bgp(TWO_PATTERNS, true, "LEADING(t1 t0 t2) USE_NL(?d ?x), BGP_JOIN(USE_HASH)");
    // t2 is past the two patterns and ?x is not in the BGP: both are dropped
    assertTrue(bgp.toSQL().contains("SELECT /*+ LEADING(T3_1 T3_0) USE_NL(V3_1) */ "));
    assertEquals("/*+ USE_HASH(r1 r2) */ ", bgp.getJoinHint("r1", "r2"));
    assertEquals(Set.of("?d", "?x"), bgp.getHintVars());
  }

  @Test
  void queryOptions() throws Exception {
    SimpleBGP bgp = bgp("?e ex:managerOf+ ?d", false,
        "USE_PP_NL BGP_PUSH_DOWN ALL_NONLOCAL_VALUE_NL NO_NL_VALUE_INDEX ANTI_JOIN(HASH_AJ)");
    // read before the SQL is built, as for a UNION
    assertTrue(bgp.needsParentBGPPushDown());
    assertTrue(bgp.toSQL().contains("SELECT /*+ USE_NL(T0 T1) */ DISTINCT"));
    assertEquals("/*+ USE_NL(V0 V1) NO_INDEX(V0) NO_INDEX(V1)  */ ",
        bgp.getValueJoinHint(List.of("V0", "V1"), "R"));
    assertEquals("/*+ HASH_AJ */ ", bgp.getAntiJoinHint());
    assertFalse(bgp("?e ex:managerOf+ ?d", false, "").toSQL().contains("USE_NL"));
  }

  @Test
  void hint0Form() throws Exception {
    ctx.useOldHintGenerator = true;
    try {
      SimpleBGP bgp = bgp(TWO_PATTERNS, false, "LEADING(t1 t0) USE_NL(?d)");
      assertTrue(bgp.toSQL().contains("SELECT /*+ LEADING(t1 t0) USE_NL(V1) */ "));

      // a SELECT item's comment: HINT0={DEF_NON_NULL} makes its variable definitely bound
      ASTTripleAtom var = new ASTTripleAtom(sparqlParseTreeConstants.JJTTRIPLEATOM);
      var.name = "N";
      SelectExpression item = new SelectExpression();
      item.setVar(var);
      item.initExpression(ctx);
      HintZeroHintGenerator hg = new HintZeroHintGenerator(ctx, true);
      hg.setSPARQLBGP(bgp);
      assertFalse(item.isDefBound(hg, Set.of()));
      item.setComment("HINT0={ DEF_NON_NULL } ALLOW_DUP=T");
      assertTrue(item.isDefBound(hg, Set.of()));
    } finally {
      ctx.useOldHintGenerator = false;
    }
  }

  @Test
  void malformedHintIsRejected() throws Exception {
    ParseException e = assertThrows(ParseException.class,
        () -> HintEngine.parseText("LEADING(t0 t1 USE_NL(?x)"));
    assertEquals("Missing \")\" after \"LEADING(\" at column 25 of the hint text.", e.getMessage());
    assertThrows(ParseException.class, () -> HintEngine.parseText("USE_NL(?x))"));
    assertThrows(ParseException.class, () -> HintEngine.parseText("(t0)"));

    // the BGP reports the error and goes without hints and options
    SimpleBGP bgp = bgp(TWO_PATTERNS, false, "BGP_PUSH_DOWN LEADING(t1 t0");
    assertFalse(bgp.needsParentBGPPushDown());
    assertFalse(bgp.toSQL().contains("/*+"));

    // a word that is no hint is skipped, or voids the whole HINT0 text when no fallback is allowed
    assertTrue(bgp(TWO_PATTERNS, false, "LEADING(t1 t0) ?x").toSQL().contains("/*+ LEADING(t1 t0) */ "));
    HintZeroHintGenerator strict = new HintZeroHintGenerator(ctx, false);
    strict.setSPARQLBGP(bgp);
    strict.setUserHint("LEADING(t1 t0) ?x");
    assertEquals("", strict.generateHint());
  }
}
