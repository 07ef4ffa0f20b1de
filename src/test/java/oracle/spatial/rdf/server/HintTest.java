package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * A user's hint text (HINT0={...} of the query options) becoming optimizer hints and query options
 * in the SQL TranslateEngine gives a query.
 */
class HintTest {

  /** Two triple patterns, whose filter joins the values of ?n (V2) in the BGP. */
  static final String TWO_PATTERNS = "?e ex:worksFor ?d . ?d ex:name ?n FILTER (?n != \"x\")";
  /** A property path in a UNION after a BGP, and a MINUS. */
  static final String UNION_MINUS = "?e ex:worksFor ?d { ?e ex:name ?n FILTER (?n != \"x\") } UNION"
      + " { ?e ex:managerOf+ ?n } MINUS { ?e ex:salary ?s }";
  static Connection conn;

  @BeforeAll
  static void connect() throws Exception {
    conn = DriverManager.getConnection("jdbc:standin:rdf;seed=standin/db/rdf_network.sql");
  }

  static String sql(String pattern, String hint, boolean oldHintGenerator) throws Exception {
    SQLGenContext ctx = new SQLGenContext();
    ctx.conn = conn;
    ctx.queryOptions = "HINT0={" + hint + "}";
    ctx.useOldHintGenerator = oldHintGenerator;
    return new TranslateEngine(ctx).translate("PREFIX ex: <http://example.com/ns#> SELECT * WHERE { " + pattern + " }",
        new String[] {"EMP_DEPT"});
  }

  @Test
  void leadingUseNlAndTheJoinOfTwoBlocks() throws Exception {
    String optional = TWO_PATTERNS + " OPTIONAL { ?e ex:salary ?s }";
    String sql = sql(optional, "LEADING(t1 t0 t2) USE_NL(?n ?x), BGP_JOIN(USE_HASH)", false);
    // an alias past a BGP's patterns and a variable not in it are dropped
    assertTrue(sql.contains("(SELECT /*+ LEADING(t1 t0) USE_NL(V2) */ "), sql);
    assertTrue(sql.contains("(SELECT /*+ LEADING(t0) */ "), sql);
    assertTrue(sql.contains("(SELECT /*+ USE_HASH(r1 r2) */ "), sql);
    // the older generator reads no BGP_JOIN: the blocks are joined without a hint
    sql = sql(optional, "LEADING(t1 t0) USE_NL(?n) BGP_JOIN(USE_HASH)", true);
    assertTrue(sql.contains("(SELECT /*+ LEADING(t1 t0) USE_NL(V2) ") && !sql.contains("USE_HASH(r1 r2)"), sql);
    // a word that is no hint is skipped
    assertTrue(sql(TWO_PATTERNS, "LEADING(t1 t0) ?x", false).contains("(SELECT /*+ LEADING(t1 t0) */ "));
  }

  @Test
  void queryOptions() throws Exception {
    String sql = sql(UNION_MINUS, "USE_PP_NL BGP_PUSH_DOWN ALL_NONLOCAL_VALUE_NL NO_NL_VALUE_INDEX ANTI_JOIN(HASH_AJ)", false);
    // the path's links by nested loops, the BGP pushed down into the UNION, whose values are
    // joined by nested loops without an index, and the MINUS by a hash anti-join
    for (String part : List.of("SELECT /*+ USE_NL(T0 T1) */ DISTINCT", "WITH RBGP1 AS (",
        "(SELECT /*+ USE_NL(V0) NO_INDEX(V0)  */ ", "NOT EXISTS (SELECT /*+ HASH_AJ */ "))
      assertTrue(sql.contains(part), part + " in\n" + sql);
    String none = sql(UNION_MINUS, "", false);
    assertFalse(none.contains("USE_NL") || none.contains("RBGP1") || none.contains("HASH_AJ"), none);
    // a malformed hint is reported, and the query goes without hints and options
    assertEquals(none, sql(UNION_MINUS, "BGP_PUSH_DOWN LEADING(t1 t0", false));
  }

  @Test
  void malformedHintIsRejected() {
    ParseException e = assertThrows(ParseException.class,
        () -> HintEngine.parseText("LEADING(t0 t1 USE_NL(?x)"));
    assertEquals("Missing \")\" after \"LEADING(\" at column 25 of the hint text.", e.getMessage());
    assertThrows(ParseException.class, () -> HintEngine.parseText("USE_NL(?x))"));
    assertThrows(ParseException.class, () -> HintEngine.parseText("(t0)"));
  }
}
