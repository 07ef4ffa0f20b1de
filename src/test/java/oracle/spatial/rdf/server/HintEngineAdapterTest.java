package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ParseException;
import org.junit.jupiter.api.Test;

class HintEngineAdapterTest {

  /** A BGP of the given number of triple patterns: all the adapter asks of it. */
  private static SPARQLBGP bgp(int triples) {
    return (SPARQLBGP) Proxy.newProxyInstance(SPARQLBGP.class.getClassLoader(),
        new Class<?>[] { SPARQLBGP.class }, (p, m, a) -> switch (m.getName()) {
          case "getNumTriples" -> triples;
          case "equals" -> p == a[0];
          default -> System.identityHashCode(p);
        });
  }

  @Test
  void leadingAndUseNlOverTwoTriplePatterns() {
    // inside EXISTS, BGP 3: link aliases t0, t1 become T3_0, T3_1
    HintEngineAdapter hg = new HintEngineAdapter(HintEngine.getDefaultInstance(), new SQLGenContext(),
        new BGPAliasManager(3, true));
    hg.setSPARQLBGP(bgp(2));
    hg.setUserHint("LEADING(t1 t0 t2) USE_NL(?x ?y), BGP_JOIN(USE_HASH)");
    hg.addVarAlias("X", "V3_0");
    // t2 is past the two patterns and ?y has no SQL name: both are dropped
    assertEquals("/*+ LEADING(T3_1 T3_0) USE_NL(V3_0) */ ", hg.generateHint());
    // the join order keeps every LEADING alias; SimpleBGP drops those it does not have
    assertEquals(Map.of("T3_1", 1, "T3_0", 2, "T3_2", 3), hg.getTransOrderMap());
    assertEquals("/*+ USE_HASH(r1 r2) */ ", hg.generateJoinHint("r1", "r2"));
    assertEquals(Set.of("?x", "?y"), hg.getHintVars());
  }

  @Test
  void queryOptions() {
    HintEngineAdapter hg = new HintEngineAdapter(HintEngine.getDefaultInstance(), new SQLGenContext());
    hg.setUserHint("USE_PP_NL BGP_PUSH_DOWN MAX_PP_DEPTH(5) ALL_NONLOCAL_VALUE_NL NO_NL_VALUE_INDEX"
        + " ANTI_JOIN(HASH_AJ) LEADING(t0)");
    // read before the BGP is bound, as SimpleBGP does for UNIONs
    assertTrue(hg.specifiesBGPPushDown());
    assertEquals("", hg.getQueryOptions().get(Hint.QueryOption.USE_PP_NL));
    assertEquals("5", hg.getQueryOptions().get(Hint.QueryOption.MAX_PP_DEPTH));
    hg.setSPARQLBGP(bgp(1));
    assertEquals("/*+ USE_NL(V0 V1) NO_INDEX(V0) NO_INDEX(V1)  */ ",
        hg.generateValueJoinHint(List.of("V0", "V1"), "R"));
    assertEquals("/*+ HASH_AJ */ ", hg.generateAntiJoinHint());
  }

  @Test
  void hint0Form() {
    HintZeroHintGenerator hg = new HintZeroHintGenerator(new SQLGenContext(), true);
    hg.setSPARQLBGP(bgp(2));
    hg.setUserHint("LEADING(t0 t1) DEF_NON_NULL");
    assertEquals("/*+ LEADING(t0 t1) */ ", hg.generateHint());
    assertTrue(hg.getQueryOptions().containsKey(Hint.QueryOption.DEF_NON_NULL));
  }

  @Test
  void malformedHintIsRejected() {
    ParseException e = assertThrows(ParseException.class,
        () -> HintEngine.parseText("LEADING(t0 t1 USE_NL(?x)"));
    assertEquals("Missing \")\" after \"LEADING(\" at column 25 of the hint text.", e.getMessage());
    assertThrows(ParseException.class, () -> HintEngine.parseText("USE_NL(?x))"));
    assertThrows(ParseException.class, () -> HintEngine.parseText("(t0)"));

    // the generator reports the error and gives no hint and no options
    HintEngineAdapter hg = new HintEngineAdapter(HintEngine.getDefaultInstance(), new SQLGenContext());
    hg.setSPARQLBGP(bgp(2));
    hg.setUserHint("BGP_PUSH_DOWN LEADING(t0 t1");
    assertEquals("", hg.generateHint());
    assertTrue(hg.getQueryOptions().isEmpty());

    // a word that is no hint is skipped, or drops the whole text when no fallback is allowed
    hg.setUserHint("LEADING(t0 t1) ?x");
    assertEquals("/*+ LEADING(t0 t1) */ ", hg.generateHint());
    HintZeroHintGenerator strict = new HintZeroHintGenerator(new SQLGenContext(), false);
    strict.setSPARQLBGP(bgp(2));
    strict.setUserHint("LEADING(t0 t1) ?x");
    assertEquals("", strict.generateHint());
  }
}
