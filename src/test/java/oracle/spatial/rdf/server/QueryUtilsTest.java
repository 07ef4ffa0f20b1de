package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The translator's toolbox; its SQL is run on the database stand-in (standin/db/rdf_network.sql). */
class QueryUtilsTest {

  static Connection conn;

  @BeforeAll
  static void connect() throws Exception {
    conn = DriverManager.getConnection("jdbc:standin:rdf;seed=standin/db/rdf_network.sql");
  }

  static List<String> column(String sql) throws Exception {
    List<String> values = new ArrayList<String>();
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next())
        values.add(rs.getString(1));
    }
    return values;
  }

  static Set<String> set(String... vars) {
    return new HashSet<String>(Arrays.asList(vars));
  }

  @Test
  void putsTheSeparatorOnlyAfterTheInitialText() {
    StringBuffer models = new StringBuffer("'");
    for (String m : new String[] { "M1", "M2", "M3" })
      QueryUtils.appendToList(models, m, " ", "'");
    assertEquals("'M1 M2 M3", models.toString());

    StringBuffer where = new StringBuffer("WHERE ");
    QueryUtils.appendToList(where, "a", " AND ", "WHERE ");
    QueryUtils.appendToList(where, "b", " AND ", "WHERE ");
    assertEquals("WHERE a AND b", where.toString());

    // an initial text the buffer never holds puts the separator before every item
    StringBuffer filters = new StringBuffer("");
    QueryUtils.appendToList(filters, "(f1)", " AND\n", "dummy");
    assertEquals(" AND\n(f1)", filters.toString());
  }

  @Test
  void quotesAndEscapesLiterals() throws Exception {
    assertEquals("'O''Brien'", QueryUtils.enquoteLiteral("O'Brien"));
    assertEquals("NULL", QueryUtils.enquoteLiteral(null));
    assertEquals("MDSYS.RDF_MODELS('A','B''s')",
        QueryUtils.buildSQLCollectionStr("MDSYS.RDF_MODELS", new String[] { "A", "B's" }));

    // chunks of the text, each quoted on its own
    assertEquals("TO_CLOB('{ \"x\"')||TO_CLOB(': \"it')||TO_CLOB('''s\" }')",
        QueryUtils.splitClobInChunks("{ \"x\": \"it's\" }", 5));

    // the ESC storage form keeps N-Triples escapes in the value, which JSON then escapes again
    String value = "a\"b\\c\nd";
    assertEquals("a\\\"b\\\\c\\nd", QueryUtils.jsonEscape(value, "UNESC"));
    assertEquals("a\\\\\\\"b\\\\\\\\c\\\\nd", QueryUtils.jsonEscape(value, "ESC"));
    assertEquals("\\u0001", QueryUtils.jsonEscape("\u0001", "UNESC"));
  }

  @Test
  void buildsTheTermOfAVariableFromItsValueColumns() throws Exception {
    String term = QueryUtils.buildInLineRDFT("V.VALUE_NAME", "V.VALUE_TYPE", "V.LANGUAGE_TYPE",
        "V.LITERAL_TYPE", false, false);
    assertEquals(List.of("<http://example.com/emp/7369>", "\"SMITH\"", "\"RESEARCH\"@en",
        "\"800\"^^<http://www.w3.org/2001/XMLSchema#decimal>"),
        column("SELECT " + term + " FROM MDSYS.RDF_VALUE$ V WHERE VALUE_ID IN (1, 5, 6, 8) ORDER BY VALUE_ID"));
    assertEquals(Collections.singletonList(null), column("SELECT " + term +
        " FROM (SELECT CAST(NULL AS VARCHAR2(9)) VALUE_NAME, CAST(NULL AS VARCHAR2(9)) VALUE_TYPE,"
        + " CAST(NULL AS VARCHAR2(9)) LANGUAGE_TYPE, CAST(NULL AS VARCHAR2(9)) LITERAL_TYPE FROM DUAL) V"));

    // the value join of a variable over the block R: an outer join unless always bound
    Map<String, List<String>> comps = new HashMap<String, List<String>>();
    Map<String, String> aliases = new HashMap<String, String>();
    String[] from = { "" }, where = { "" };
    QueryUtils.genOuterSelectComponents(new TreeSet<String>(List.of("X", "Y")), set("Y"), comps,
        from, where, aliases, "MDSYS.RDF_VALUE$", set("X"), false, null, "V");
    assertEquals(", MDSYS.RDF_VALUE$ V0, MDSYS.RDF_VALUE$ V1", from[0]);
    assertEquals(" AND V0.VALUE_ID(+) = R.X$RDFVID AND V1.VALUE_ID = R.Y$RDFVID", where[0]);
    assertEquals("V1", aliases.get("Y"));
    assertEquals(11, comps.get("X").size());
    assertEquals("R.X$RDFVID", comps.get("X").get(1));
    assertEquals("V0.LONG_VALUE", comps.get("X").get(5));
    assertEquals("TO_CLOB(NULL)", comps.get("Y").get(5));
  }

  /** MINUS on the shared variables X and Y: head rows 1 to 5 against three tail rows. */
  @Test
  void keepsTheHeadRowsThatNoTailRowMatches() throws Exception {
    try (Statement st = conn.createStatement()) {
      st.execute("CREATE TABLE QU_HEAD AS SELECT * FROM (VALUES (1, 1, 10), (2, 2, NULL),"
          + " (3, 3, 30), (4, 4, 40), (5, 5, NULL)) H(ID, X, Y)");
      st.execute("CREATE TABLE QU_TAIL AS SELECT * FROM (VALUES (1, 10), (2, 99), (NULL, 30)) T(X, Y)");
    }
    String[] vars = { "X", "Y" }, fill = { "-1", "-1" };
    String[] head = { "r1.X", "r1.Y" }, tail = { "r2.X", "r2.Y" };
    Set<String> none = Collections.emptySet();
    String notExists = QueryUtils.buildMaskedInListClause(vars, none, none, head, tail, fill, fill,
        "SELECT * FROM QU_TAIL", "r2", "NOT EXISTS", "AND", false, "", null);
    // row 5 shares no bound variable with (NULL, 30): compatible, but MINUS keeps it
    assertEquals(List.of("4", "5"), column("SELECT ID FROM QU_HEAD r1 WHERE " + notExists + " ORDER BY 1"));

    // NOT IN matches the filled-in values exactly
    String notIn = QueryUtils.buildMaskedInListClause(vars, none, none, head, tail, fill, fill,
        "SELECT * FROM QU_TAIL", "r2", "NOT IN", "AND", false, "", null);
    assertEquals(List.of("2", "3", "4", "5"), column("SELECT ID FROM QU_HEAD r1 WHERE " + notIn + " ORDER BY 1"));
  }
}
