/*
 * Checks a parser that turns a compact mapping DDL into R2RML mapping text. The same DDL, with two
 * resource maps and one triples map, is parsed into two output forms: the "R2RML" form is read
 * back as Turtle with RDF4J and checked one triple at a time, while the "EXTENDED" form is checked
 * as whole lines of text. A broken copy of the DDL checks the position that ParseException
 * reports.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;

class RdfDdlParserTest {

  private static final String DDL = """
      PREFIXES ( PREFIX rr: <http://www.w3.org/ns/r2rml#> PREFIX ex: <http://example.com/ns#> )
      RESOURCES (
        RMAP Dept TABLE "DEPT" KEY ("DEPTNO") IRI "http://example.com/dept/{DEPTNO}"
          PROPERTIES NONE
        RMAP Emp TABLE "EMP" KEY ("EMPNO") IRI "http://example.com/emp/{EMPNO}" CLASS ex:Employee
          PROPERTIES PROPERTY ex:name COLUMN "ENAME" LANGUAGE @en
      )
      TRIPLES (
        TMAP worksFor TABLE "EMP" KEY ("EMPNO") REFERENCES Emp PREDICATE ex:worksFor
          SOURCE KEY ("EMPNO") REFERENCES Emp TARGET KEY ("DEPTNO") REFERENCES Dept
      )
      """;
  /**
   * Map names become IRIs under this namespace in the R2RML output, so Dept is read back as BASE +
   * "Dept".
   */
  private static final String BASE = "http://xmlns.oracle.com/rdf/r2rml/map/#";

  /**
   * Each call takes a parser from getParser() and feeds it the DDL as UTF-8 bytes.
   */
  private static String parse(String ddl, String format) throws ParseException {
    return RdfDdlParser.getParser().parse(new ByteArrayInputStream(ddl.getBytes(StandardCharsets.UTF_8)), format);
  }

  /**
   * Asserts that exactly one object exists for this subject and rr: predicate before returning it,
   * so a missing or duplicated triple fails with the subject and predicate named in the message.
   */
  private static Value obj(Model m, Resource s, String rrName) {
    IRI p = Values.iri("http://www.w3.org/ns/r2rml#" + rrName);
    assertEquals(1, m.filter(s, p, null).size(), s + " rr:" + rrName);
    return m.filter(s, p, null).objects().iterator().next();
  }

  @Test
  void standardFormIsTurtleWithResolvedJoin() throws Exception {
    // An empty base IRI is enough, because the output names its map IRIs in full.
    Model m = Rio.parse(new StringReader(parse(DDL, "R2RML")), "", RDFFormat.TURTLE);
    IRI dept = Values.iri(BASE + "Dept"), emp = Values.iri(BASE + "Emp"), worksFor = Values.iri(BASE + "worksFor");
    assertEquals("DEPT", obj(m, (Resource) obj(m, dept, "logicalTable"), "tableName").stringValue());
    Resource empOm = (Resource) obj(m, (Resource) obj(m, emp, "predicateObjectMap"), "objectMap");
    assertEquals("en", obj(m, empOm, "language").stringValue());

    assertEquals("http://example.com/emp/{EMPNO}",
        obj(m, (Resource) obj(m, worksFor, "subjectMap"), "template").stringValue());
    Resource pom = (Resource) obj(m, worksFor, "predicateObjectMap");
    assertEquals("http://example.com/ns#worksFor", obj(m, pom, "predicate").stringValue());
    Resource om = (Resource) obj(m, pom, "objectMap");
    // The object map points at the Dept map IRI itself, the triples map named by TARGET ...
    // REFERENCES Dept.
    assertEquals(dept, obj(m, om, "parentTriplesMap"));
    Resource join = (Resource) obj(m, om, "joinCondition");
    // The child is the target key column of EMP and the parent is Dept's KEY column, and both are
    // DEPTNO here.
    assertEquals("DEPTNO", obj(m, join, "child").stringValue());
    assertEquals("DEPTNO", obj(m, join, "parent").stringValue());
  }

  @Test
  void extendedFormNamesResourceMapsAndJoins() throws Exception {
    String out = parse(DDL, "EXTENDED");
    // Each expected line must be followed by the platform line separator, so only a whole line
    // matches and a longer line does not.
    for (String line : new String[] { "Dept a rr:ResourceMap;", "worksFor a rr:TriplesMap;",
        "\trr:resourceMap [ rr:resource Emp ];", "\t\trr:source [ rr:parentTriplesMap rr:Emp;",
        "\t\trr:parentTriplesMap rr:Dept;", "\t\trr:join [ rr:child [\"DEPTNO\"]; rr:parent [\"DEPTNO\"] ];" })
      assertTrue(out.contains(line + System.lineSeparator()), line);
  }

  @Test
  void malformedDdlNamesTheLine() {
    // Dropping the TABLE clause of Emp makes the parse fail at the Emp map's line.
    String bad = DDL.replace("RMAP Emp TABLE \"EMP\"", "RMAP Emp");
    ParseException e = assertThrows(ParseException.class, () -> parse(bad, "R2RML"));
    assertEquals(5, e.currentToken.next.beginLine);
    assertTrue(e.getMessage().contains("at line 5, column 12"), e.getMessage());
  }
}
