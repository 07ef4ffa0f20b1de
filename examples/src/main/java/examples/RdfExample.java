package examples;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.TranslateEngine;
import oracle.spatial.rdf.server.parser.rdfddl.RdfDdlParser;

/**
 * Example for oracle.spatial.rdf.server: reads an RDF view DDL file (PREFIXES, RESOURCES with
 * RMAPs, TRIPLES with TMAPs) and prints its R2RML mapping, first in the standard form, then in the
 * extended form. With --sparql, translates SPARQL queries (files, or the query text) to SQL over
 * the database stand-in seeded with a small RDF network (model EMP_DEPT), or, with --view and the
 * DDL of an RDF view, over the view model EMP_DEPT_VIEW of the stand-in's tables EMP and DEPT.
 *
 * <pre>java -cp target/server.jar examples.RdfExample examples/data/rdf/emp_dept.ddl
 * java -cp target/server.jar examples.RdfExample --sparql [--view ddl] query.rq ...</pre>
 */
public class RdfExample {

    static final String DATABASE =
        "jdbc:standin:rdf;seed=standin/db/rdf_network.sql,standin/db/rdf_view.sql";

    public static void main(String[] args) throws Exception {
        if (args.length > 1 && args[0].equals("--sparql")) {
            boolean view = args[1].equals("--view");
            sparqlToSql(view ? Path.of(args[2]) : null, java.util.Arrays.copyOfRange(args, view ? 3 : 1, args.length));
            return;
        }
        if (args.length != 1) {
            System.err.println("usage: RdfExample <ddl file> | --sparql [--view <ddl file>] <query file or text>...");
            System.exit(2);
        }
        ddlToR2rml(Path.of(args[0]));
    }

    /** Prints each query's SQL, or the error that rejects it. */
    static void sparqlToSql(Path viewDdl, String[] queries) throws Exception {
        try (Connection conn = DriverManager.getConnection(DATABASE)) {
            for (String query : queries) {
                boolean file = Files.isRegularFile(Path.of(query));
                System.out.println("# " + (file ? query : "query"));
                SQLGenContext ctx = new SQLGenContext();
                ctx.conn = conn;
                if (viewDdl != null) {
                    ctx.rdfViewMap = RdfDdlParser.getParser();
                    try (InputStream in = Files.newInputStream(viewDdl)) {
                        ctx.rdfViewMap.parse(in, "R2RML");
                    }
                    ctx.isRdfVWModel = true;
                }
                try {
                    System.out.println(new TranslateEngine(ctx).translate(
                        file ? Files.readString(Path.of(query)) : query,
                        new String[] {viewDdl != null ? "EMP_DEPT_VIEW" : "EMP_DEPT"}));
                }
                catch (Exception e) {
                    System.out.println("rejected: " + e.getMessage());
                }
                System.out.println();
            }
        }
    }

    static void ddlToR2rml(Path ddl) throws Exception {
        System.out.println("# R2RML (standard)");
        System.out.println(parse(ddl, "R2RML"));
        System.out.println("# R2RML (extended)");
        System.out.println(parse(ddl, "EXTENDED"));
    }

    private static String parse(Path ddl, String format) throws Exception {
        try (InputStream in = Files.newInputStream(ddl)) {
            return RdfDdlParser.getParser().parse(in, format);
        }
    }
}
