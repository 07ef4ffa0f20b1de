/*
 * Checks the SQL that Filter writes for FILTER, SELECT, HAVING and ORDER BY expressions of parsed
 * queries, and the type checks that reject ill-typed expressions. A query is parsed with
 * sparqlParse, the wanted node is found by its id with a depth-first search, and a Filter built on
 * it with the shared ctx is initialised before toSQL is called. VARS maps each variable to the
 * column it is read from and IDS to the column holding its value ID, so names such as
 * V0.VALUE_NAME or R.Y$RDFONUM come from these maps plus a suffix. Solution modifiers go through
 * SparqlSolnModDesc, whose init, prepare and validate steps run in that order before its
 * conditions become SQL.
 */
package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;

/**
 * Filters of parsed queries to SQL, over the database stand-in's RDF network: ?x read from the
 * values table V0 with its ID in T0.START_NODE_ID, ?y from the columns of a subquery R.
 */
class FilterTest {

  /**
   * One context for all tests; it holds the connection and the function type and handler maps that
   * are passed to toSQL.
   */
  static SQLGenContext ctx = new SQLGenContext();
  /**
   * ?x is read from the values table alias V0 and ?y from column Y of R; keys are upper-cased, as
   * the parser gives variable names.
   */
  static final Map<String, String> VARS = Map.of("X", "V0", "Y", "R.Y");
  /**
   * Only ?x has an ID column, so comparisons on ?y use suffixed columns of R.Y instead.
   */
  static final Map<String, String> IDS = Map.of("X", "T0.START_NODE_ID");

  @BeforeAll
  static void connect() throws Exception {
    ctx.conn = DriverManager.getConnection("jdbc:standin:rdf;seed=standin/db/rdf_network.sql");
  }

  static Node parse(String query) throws Exception {
    // Both prefixes are declared before every query, so ex: and orardf: names resolve in every
    // test.
    return new sparqlParse(new StringReader("PREFIX ex: <http://example.com/ns#> " +
                                            "PREFIX orardf: <http://xmlns.oracle.com/rdf/> " + query)).Query();
  }

  /**
   * Pre-order depth-first search that returns the first node whose parser id matches, or null when
   * none does; the cast assumes every node is a SimpleNode.
   */
  static SimpleNode find(Node n, int id) {
    if (((SimpleNode) n).id == id)
      return (SimpleNode) n;
    for (int i = 0; i < n.jjtGetNumChildren(); i++) {
      SimpleNode found = find(n.jjtGetChild(i), id);
      if (found != null)
        return found;
    }
    return null;
  }

  static Filter filter(String expr) throws Exception {
    // Filter is built on the first node with id 56 and initialised before it is used; every helper
    // below goes through here.
    Filter f = new Filter(find(parse("SELECT * WHERE { ?x ex:p ?y FILTER (" + expr + ") }"), 56), ctx);
    f.init();
    return f;
  }

  static String sql(String expr) throws Exception {
    // Passes the context's function maps so that function calls resolve through their handlers.
    return filter(expr).toSQL(VARS, IDS, ctx.funcTypeMap, ctx.funcHandMap);
  }

  @Test
  void comparesByIdWhereItCanAndJoinsOnlyTheValuesItReads() throws Exception {
    Filter f = filter("?x IN (ex:name, ex:nope)");
    // ex:name has value ID 4; a term the network lacks gets 0, which no value has
    assertEquals("((T0.START_NODE_ID = 4) OR (T0.START_NODE_ID = 0))", f.toSQL(VARS, IDS, null, null));
    // Comparing by ID reads no value columns, so no variable needs a join, and the filter counts
    // as selective on X.
    assertEquals(Set.of(), f.getfJoinVars());
    assertTrue(f.isSelective(Set.of("X")));
    Map<String, Set<?>> subMap = new HashMap<String, Set<?>>();
    // updateSubMap records both listed terms under X, giving a set of two.
    f.updateSubMap(subMap, VARS, IDS);
    assertEquals(2, subMap.get("X").size());

    // ?y has no ID column, so < 5 compares its numeric column R.Y$RDFONUM, and Y must then be
    // joined.
    assertEquals("(R.Y$RDFONUM < 5)", sql("?y < 5"));
    assertEquals(Set.of("Y"), filter("?y < 5").getfJoinVars());

    // a lexical variable has no usable ID: it is compared by its value, and not joined again
    f = filter("?x = ex:name");
    // Marking X as lexical switches the comparison to V0's type and name columns.
    f.setLexVars(Set.of("X"));
    assertEquals("((DECODE(V0.VALUE_TYPE,'UR','URI','URI','URI','BN','BLN','BL','BLN','BLN','BLN','LIT') = 'URI' " +
                 "AND V0.VALUE_NAME = 'http://example.com/ns#name'))", f.toSQL(VARS, IDS, null, null));
    // No join is added, but X is now listed as a required lexical variable.
    assertEquals(Set.of(), f.getfJoinVars());
    assertEquals(Set.of("X"), f.getRequiredLexVars());
  }

  @Test
  void logicArithmeticAndTermTests() throws Exception {
    // && binds tighter than ||, and * and + bind tighter than >=; bound becomes IS NOT NULL on the
    // value ID column, and isNumeric becomes IS NOT NULL on the numeric column.
    assertEquals("((NOT ((R.Y$RDFVID IS NOT NULL) AND (V0.VALUE_TYPE IN ('UR','URI')))) OR " +
                 "((R.Y$RDFONUM IS NOT NULL) AND (((R.Y$RDFONUM * 2) + 1) >= 3)))",
                 sql("!(bound(?y) && isIRI(?x)) || isNumeric(?y) && ?y * 2 + 1 >= 3"));
    // isLiteral and isBlank test the value type column against the type lists in RDFConstants.
    assertEquals("((V0.VALUE_TYPE IN " + RDFConstants.ALL_LIT_TYPES + ") AND (NOT (R.Y$RDFVTYP IN " +
                 RDFConstants.BLN_TYPES + ")))", sql("isLiteral(?x) && !isBlank(?y)"));
    // a definitely bound variable is bound without reading it
    Filter f = filter("bound(?y)");
    // With Y declared definitely bound, bound(?y) collapses to the always-true (1=1).
    f.setDefBoundVars(Set.of("Y"));
    assertEquals("(1=1)", f.toSQL(VARS, IDS, null, null));
  }

  @Test
  void strLangDatatypeLangMatchesAndRegex() throws Exception {
    // str() of ?x compares V0.VALUE_NAME directly with the string.
    assertEquals("(V0.VALUE_NAME = 'a')", sql("str(?x) = \"a\""));
    // langMatches ignores case and matches either the whole range or the range followed by '-' and
    // a subtag.
    assertEquals("(UPPER(R.Y$RDFLANG) = UPPER('en') OR UPPER(R.Y$RDFLANG) LIKE UPPER('en') || '-%')",
                 sql("langMatches(lang(?y), \"en\")"));
    // datatype() gives the literal's type column, falling back to xsd:string when there is no
    // language and to rdf:langString when there is one; for non-literals the CASE gives null.
    assertEquals("(((CASE WHEN R.Y$RDFVTYP IN " + RDFConstants.ALL_LIT_TYPES + " THEN NVL(R.Y$RDFLTYP, " +
                 "CASE WHEN R.Y$RDFLANG IS NULL THEN '" + RDFConstants.xsdString + "' ELSE '" +
                 RDFConstants.rdfnsp + "langString' END) END) = 'http://example.com/ns#t'))",
                 sql("datatype(?y) = ex:t"));
    // SPARQL's flag s is Oracle's n
    assertEquals("(R.Y$RDFVTYP IN " + RDFConstants.ALL_LIT_TYPES + " AND REGEXP_LIKE(R.Y, '^S', 'in'))",
                 sql("regex(?y, \"^S\", \"is\")"));
  }

  @Test
  void existsIsACorrelatedSubqueryOverTheLinks() throws Exception {
    // The inner pattern becomes link tables E0_0 and E0_1, chained subject to object and tied to
    // the outer ?x through T0.START_NODE_ID; the predicates resolve to 3 and 4, and ?n is read
    // from E0_V2, where the comparison uses ORDER_NUM.
    assertEquals("(NOT EXISTS (SELECT 1 FROM MDSYS.RDF_LINK$ E0_0, MDSYS.RDF_LINK$ E0_1, " +
                 "MDSYS.RDF_VALUE$ E0_V2 WHERE E0_0.START_NODE_ID = T0.START_NODE_ID AND " +
                 "E0_0.P_VALUE_ID = 3 AND E0_1.START_NODE_ID = E0_0.CANON_END_NODE_ID AND " +
                 "E0_1.P_VALUE_ID = 4 AND E0_V2.VALUE_ID = E0_1.CANON_END_NODE_ID AND " +
                 "(E0_V2.ORDER_NUM > 2)))",
                 sql("NOT EXISTS { ?x ex:worksFor ?d . ?d ex:name ?n FILTER (?n > 2) }"));
  }

  @Test
  void functionsThroughTheirHandlers() throws Exception {
    // The RDF4J datatype function writes ?y's datatype in angle brackets, or xsd:string for the
    // listed literal types, and compares it with the bracketed xsd:integer.
    assertEquals("(((CASE WHEN (R.Y$RDFLTYP) IS NOT NULL THEN '<' ||R.Y$RDFLTYP|| '>' ELSE " +
                 "(CASE WHEN (R.Y$RDFVTYP IN ('PL', 'PLL', 'TL', 'TLL', 'PL@', 'PLL@', 'CPLL', 'CPLL@', " +
                 "'CTLL', 'LIT')) THEN '<" + RDFConstants.xsdString + ">' ELSE NULL END) END) = '<" +
                 RDFConstants.xsdInteger + ">'))",
                 sql("<" + Rdf4jFilterHandler.RDF4J_DATATYPE + ">(?y, <" + RDFConstants.xsdInteger + ">)"));
    // string functions: a nested call hands its term on to the canonical form of the handler
    assertEquals("(mdsys.sdo_rdf.sparql_strlen(sem_apis.compose_canon_term(V0.VALUE_NAME,'PL',NULL,NULL),\n" +
                 "0) > 3)", sql("strlen(str(?x)) > 3"));

    // text search: the score is read around the block that computes it
    Filter text = filter("orardf:textContains(?x, \"ora\", 1) && orardf:textScore(1) > 0.5");
    // A textContains call marks the filter as using a text function.
    assertTrue(text.hasOracleTextFunction());
    // The ancillary info lists a SCORE labelled 1, the label passed both as textContains' third
    // argument and to textScore.
    assertEquals("SCORE", text.extractAncInfoForPrim().get(0)[0]);
    assertEquals("1", text.extractAncInfoForPrim().get(0)[1]);
    // extractSecondaryFilter splits off the score condition; after this call the primary filter
    // writes only the CONTAINS test.
    Filter around = text.extractSecondaryFilter();
    assertEquals("(CONTAINS(V0.VNAME_PREFIX,'ora',1) > 0)", text.toSQL(VARS, IDS, ctx.funcTypeMap, ctx.funcHandMap));
    // The split-off condition reads the score from the ancillary column R.ANC$1.
    assertEquals("(R.ANC$1 > 0.5)", around.toSQL(VARS, IDS, ctx.funcTypeMap, ctx.funcHandMap));
    // textContains needs the values table itself
    assertThrows(RDFException.class, () -> filter("orardf:textContains(?y, \"ora\")")
                 .toSQL(VARS, IDS, ctx.funcTypeMap, ctx.funcHandMap));

    // A function IRI with no handler fails while the Filter is built, before any toSQL, and the
    // message names the IRI.
    RDFException e = assertThrows(RDFException.class, () -> filter("ex:unknown(?y)"));
    assertEquals("Unsupported function http://example.com/ns#unknown", e.getMessage());
  }

  @Test
  void aggregatesInSelectAndHaving() throws Exception {
    // One query supplies two aggregate select expressions and two HAVING conditions.
    Node q = parse("SELECT ?x (COUNT(DISTINCT ?y) AS ?n) (AVG(?y) + 1 AS ?a) WHERE { ?x ex:p ?y } " +
                   "GROUP BY ?x HAVING (SUM(?y) > 10) (COUNT(*) < 3)");
    Set<String> group = Set.of("X");
    // In the first node with id 8, child 1 wraps COUNT ... AS ?n and child 2 wraps AVG ... AS ?a,
    // each with its expression as child 0.
    SimpleNode select = find(q, 8);
    // toSelectExprSQL returns an array of SQL parts for one projected column whose alias is
    // R.N$SRT.
    String[] count = new Filter((SimpleNode) select.jjtGetChild(1).jjtGetChild(0), ctx)
      .toSelectExprSQL("R.N$SRT", VARS, IDS, ctx.funcTypeMap, ctx.funcHandMap, group);
    // computed once into R.N$SRT, then taken apart from there
    assertEquals("COUNT(DISTINCT R.Y$RDFVID)", count[9]);
    // Slots 10 and 11 reuse the computed column, and slot 4 gives the result type, xsd:decimal.
    assertEquals(Arrays.asList("R.N$SRT", "R.N$SRT", "'" + RDFConstants.xsdDecimal + "'"),
                 Arrays.asList(count[10], count[11], count[4]));
    Filter avg = new Filter((SimpleNode) select.jjtGetChild(2).jjtGetChild(0), ctx);
    assertEquals(10, Filter.getNodeRetType(avg.getFilterTree(), ctx.funcTypeMap, ctx));
    // Null function maps are enough here because the expression calls no function.
    assertEquals("(AVG(R.Y$RDFONUM) + 1)",
                 avg.toSelectExprSQL("R.A$SRT", VARS, IDS, null, null, group)[9]);
    // Child 0 of the first node with id 16 is the first HAVING condition alone, so only SUM
    // appears.
    Filter having = new Filter((SimpleNode) find(q, 16).jjtGetChild(0), ctx);
    assertEquals("HAVING (SUM(R.Y$RDFONUM) > 10)",
                 having.getSQLForHavingCond(VARS, IDS, null, null, group));
    // SUM reads ?y's numeric column, so Y must be joined.
    assertEquals(Set.of("Y"), having.getfJoinVars());
  }

  @Test
  void solutionModifiersOfTheParsedTree() throws Exception {
    SparqlSolnModDesc mods = new SparqlSolnModDesc();
    // populateSolnMod reads GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET from the whole parsed
    // query.
    mods.populateSolnMod(parse("SELECT ?x WHERE { ?x ex:p ?y } GROUP BY ?x (STR(?y) AS ?k) " +
                               "HAVING (SUM(?y) > 1) (COUNT(*) < 9) ORDER BY DESC(?y) (?y * 2) LIMIT 5 OFFSET 2"));
    assertEquals(Arrays.asList(5, 2), Arrays.asList(mods.getLimit(), mods.getOffset()));
    // two HAVING conditions are joined under one AND
    assertEquals(79, ((SimpleNode) mods.getHavingTree().jjtGetChild(0)).id);
    // These steps run in this order before any condition is turned into SQL.
    mods.initExpressions(ctx);
    mods.prepareExpressions();
    mods.validateFilters();
    // Only the plain variable ?x is reported among the group-by variables.
    assertEquals(Set.of("X"), mods.getGroupByVars());
    // a plain variable may hold a long literal when it is lexical
    assertTrue(mods.getGroupByConds().get(0).mayReturnLob(Set.of("X")));
    // Both HAVING conditions come out under one AND, with SUM reading the numeric column.
    assertEquals("HAVING ((SUM(R.Y$RDFONUM) > 1) AND (COUNT(*) < 9))",
                 mods.getHavingConds().getSQLForHavingCond(VARS, IDS, null, null, Set.of("X")));

    OrderCond byVar = mods.getOrderConds().get(0);
    // Ordering by a variable sorts on its type, number and date columns and then the value itself,
    // all in the requested direction, with nulls last on the type.
    assertEquals("R.Y$RDFOTYP DESC NULLS LAST, R.Y$RDFONUM DESC, R.Y$RDFODTE DESC, R.Y DESC",
                 byVar.toSQL(VARS, null, ctx.funcTypeMap, ctx.funcHandMap));
    // An expression given without a direction sorts ascending.
    assertEquals("(R.Y$RDFONUM * 2) ASC",
                 mods.getOrderConds().get(1).toSQL(VARS, null, ctx.funcTypeMap, ctx.funcHandMap));
    // a variable not defined where the rows are sorted sorts nothing
    mods.cleanupOrderConds(Set.of("X"));
    // Y is not among the given variables, so the order variables are cleared and the condition on
    // ?y now writes NULL.
    assertEquals(Set.of(), mods.getVars());
    assertEquals("NULL", byVar.toSQL(VARS, null, ctx.funcTypeMap, ctx.funcHandMap));
  }

  @Test
  void typeErrorsAreRejectedByValidation() throws Exception {
    // Each expression applies arithmetic, ordering, regex or negation to an IRI, or multiplies a
    // string, and validateFilter must throw TypeException; the expression text labels any failure.
    for (String bad : new String[] {"ex:a + 1 > 2", "\"s\" * ?y < 1", "?y < ex:a", "regex(ex:a, \"x\")",
                                    "!ex:a"})
      assertThrows(TypeException.class, () -> filter(bad).validateFilter(ctx.funcTypeMap), bad);
    // The same kinds of operation on a number, on str() of an IRI, and an inequality against an
    // IRI all pass validation.
    filter("?y + 1 > 2 && regex(str(ex:a), \"x\") && ?y != ex:a").validateFilter(ctx.funcTypeMap);
  }
}
