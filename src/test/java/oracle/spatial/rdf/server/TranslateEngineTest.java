package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import oracle.spatial.rdf.server.parser.rdfddl.RdfDdlParser;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * SPARQL to SQL through TranslateEngine on the database stand-in's RDF network (model EMP_DEPT)
 * and RDF view model (EMP_DEPT_VIEW): the key parts of each query form's SQL. The SQL calls the
 * database's own functions (TO_CLOB, SEM_APIS, ...), so it is compared as text, not run.
 */
class TranslateEngineTest {

  static Connection conn;

  @BeforeAll
  static void connect() throws Exception {
    conn = DriverManager.getConnection(
      "jdbc:standin:rdf;seed=standin/db/rdf_network.sql,standin/db/rdf_view.sql");
  }

  static String sql(String where, boolean view) throws Exception {
    SQLGenContext ctx = new SQLGenContext();
    ctx.conn = conn;
    if (view) {
      ctx.isRdfVWModel = true;
      ctx.rdfViewMap = RdfDdlParser.getParser();
      try (InputStream in = Files.newInputStream(Path.of("examples/data/rdf/emp_dept.ddl"))) {
        ctx.rdfViewMap.parse(in, "R2RML");
      }
    }
    return new TranslateEngine(ctx).translate("PREFIX ex: <http://example.com/ns#>\n" + where,
      new String[] {view ? "EMP_DEPT_VIEW" : "EMP_DEPT"});
  }

  /** A query and the parts of its SQL, separated by '|' ('~' stands for a line break). */
  @ParameterizedTest
  @CsvSource(delimiter = ';', value = {
    "SELECT ?e ?n WHERE { ?e ex:worksFor ?d . ?e ex:name ?n } LIMIT 5;" +
      "T0.P_VALUE_ID = 3 AND~T1.P_VALUE_ID = 4 AND~T0.START_NODE_ID = T1.START_NODE_ID|" +
      "AND ROWNUM <= 5) R, MDSYS.RDF_VALUE$ V0",
    "SELECT ?e ?s WHERE { ?e ex:name ?n OPTIONAL { ?e ex:salary ?s FILTER (?s > 1000) } };" +
      "WHERE T0.P_VALUE_ID = 4) r1~LEFT OUTER JOIN|T0.P_VALUE_ID = 7 AND~(V1.ORDER_NUM > 1000)) r2|" +
      "ON ((r1.E$RDFVID = r2.E$RDFVID))",
    "SELECT ?x ?v WHERE { { ?x ex:name ?v } UNION { ?x ex:salary ?v } };" +
      "WHERE T0.P_VALUE_ID = 4) U0~UNION ALL~SELECT U1.V$RDFVID|WHERE T0.P_VALUE_ID = 7) U1",
    "SELECT ?g ?n WHERE { GRAPH <http://example.com/graph/hr> { ?e ex:name ?n } GRAPH ?g { ?e ex:salary ?s } };" +
      "11 = T0.G_ID) r2|T0.G_ID AS G$RDFVID|ON ((r1.E$RDFVID = r2.E$RDFVID))",
    // an IRI's prefix ends at its last '#' (else '/'), as VNAME_PREFIX holds it
    "SELECT ?e ?n WHERE { ?e ex:name ?n VALUES ?n { \"SMITH\" <http://example.com/ns/a#b> } };" +
      "JSON_TABLE(|{ \"N\":\"SMITH\"|\"N5_PREFIX\":\"http://example.com/ns/a#\", \"N5_SUFFIX\":\"b\"|" +
      "ON ((r1.N$RDFVID = r2.N$RDFVID))",
    "SELECT ?d (COUNT(?e) AS ?c) WHERE { ?e ex:worksFor ?d } GROUP BY ?d HAVING (COUNT(?e) > 1);" +
      "COUNT(R.E$RDFVID) AS C$SRT|GROUP BY R.D$RDFVID~HAVING (COUNT(R.E$RDFVID) > 1)",
    "SELECT ?e ?s WHERE { ?e ex:salary ?s } ORDER BY DESC(?s) OFFSET 1;" +
      "ORDER BY V1.ORDER_TYPE DESC NULLS LAST, V1.ORDER_NUM DESC|WHERE (1=1)  AND R.SEM$ROWNUM > 1",
    "SELECT ?e ?x WHERE { ?e ex:worksFor/ex:name ?x };" +
      "WHERE T0.P_VALUE_ID=3) T0, (|WHERE T0.CANON_END_NODE_ID=T1.START_NODE_ID/*]PP*/",
    "SELECT ?n WHERE { ?e ex:name ?n FILTER (STRSTARTS(?n, \"SM\")) };INSTRC(V1.VALUE_NAME,'SM') END)END) = 1",
    "SELECT ?e ?m WHERE { ?e ex:name ?n BIND (LCASE(?n) AS ?m) };LOWER(R.N)",
    // FilterScopeOptimizer: ?n is out of the inner group's scope, unbound there; ?s, bound in the
    // inner group, is in the outer one's
    "SELECT ?e WHERE { ?e ex:name ?n { ?e ex:salary ?s FILTER (?n = \"SMITH\" || BOUND(?n)) } FILTER (BOUND(?s)) };" +
      "T0.P_VALUE_ID = 7 AND~(((1=NULL)) OR (1=0))) r2|WHERE (1=1)  AND~((1=1))) R",
    // COUNT(DISTINCT *) counts distinct solutions, not rows
    "SELECT (COUNT(DISTINCT *) AS ?c) WHERE { ?e ex:worksFor ?d };COUNT(DISTINCT NVL(TO_CHAR(R.D$RDFVID),' ')",
    // !(^p) from a constant: the reversed link's end is the path's start
    "SELECT ?x WHERE { <http://example.com/dept/20> !(^ex:worksFor) ?x };WHERE T0.P_VALUE_ID<>3 AND T0.CANON_END_NODE_ID=2",
    // CONCAT of one argument keeps its datatype and language
    "SELECT ?n WHERE { ?e ex:name ?n FILTER (CONCAT(?n) = \"SMITH\") };NVL2(NULLIF('1',COALESCE(NULL,'1')),NULL,V1.LITERAL_TYPE)",
    "SELECT ?x WHERE { ?e ex:name ?n SERVICE <http://h.example/sparql> { ?e ex:p ?x } };" +
      "str_query=>'SELECT * WHERE { SERVICE <http://h.example/sparql> { ?e <http://example.com/ns#p> ?x . } }'",
    // the endpoint matches a SERVICE group whole, what follows its BIND too
    "SELECT ?x ?m WHERE { SERVICE <http://h.example/sparql> { ?e ex:name ?n BIND (LCASE(?n) AS ?m) ?e ex:salary ?x } };" +
      "term_vars=>'E N X'|LOWER(R.N)"
  })
  void queryForms(String query, String parts) throws Exception {
    String sql = sql(query, false);
    for (String part : parts.split("\\|"))
      assertTrue(sql.contains(part.replace("~", "\n")), part + " in\n" + sql);
  }

  @Test
  void overRdfView() throws Exception {
    String sql = sql("SELECT ?e ?dn WHERE { ?e ex:worksFor ?d . ?d ex:name ?dn FILTER (?dn != \"x\") }", true);
    // the TMAP worksFor: EMP's key and foreign key as the IRIs of the two RMAPs
    assertTrue(sql.contains("('http://example.com/emp/' || TO_CHAR(A.\"EMPNO\")) AS S"), sql);
    assertTrue(sql.contains("('http://example.com/dept/' || TO_CHAR(A.\"DEPTNO\")) AS O") &&
               sql.contains("FROM \"EMP\" A WHERE A.\"EMPNO\" IS NOT NULL AND A.\"DEPTNO\" IS NOT NULL"), sql);
    // ex:name of both RMAPs, a department's with its language; joined on the terms
    assertTrue(sql.contains("'\"' || TO_CHAR(A.\"DNAME\") || '\"@' || 'en' AS O$RDFTERM") &&
               sql.contains("FROM \"EMP\" A WHERE A.\"ENAME\" IS NOT NULL"), sql);
    assertTrue(sql.contains("ON (T1.S$RDFTERM = T0.O$RDFTERM)"), sql);
    // no values table: the filter reads the BGP's columns
    assertTrue(sql.contains("WHERE ((NOT ") && !sql.contains("RDF_VALUE$"), sql);
  }

  @Test
  void graphVariableOverRdfView() throws Exception {
    // a view has no named graphs: GRAPH ?g matches nothing, but ?g's columns exist
    String sql = sql("SELECT ?g ?n WHERE { GRAPH ?g { ?e ex:name ?n } }", true);
    assertTrue(sql.contains("R.G$RDFVID AS G$RDFVID") && sql.contains("TO_NUMBER(NULL) AS G$RDFVID"), sql);
  }

  @Test
  void undefinedPrefixIsRejected() {
    ParseException e = assertThrows(ParseException.class,
      () -> sql("SELECT ?e WHERE { ?e foo:name ?n }", false));
    assertEquals("Undefined prefix foo: at line 2, column 22.", e.getMessage());
  }
}
