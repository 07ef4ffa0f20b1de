package examples;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.spatial.rdf.server.parser.rdfddl.RdfDdlParser;

/**
 * Example for 016_server: reads an RDF view DDL file (PREFIXES, RESOURCES with RMAPs, TRIPLES
 * with TMAPs) and prints its R2RML mapping, first in the standard form, then in the extended form.
 *
 * <pre>java -cp target/server.jar examples.RdfExample examples/data/016/emp_dept.ddl</pre>
 */
public class RdfExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: RdfExample <ddl file>");
            System.exit(2);
        }
        ddlToR2rml(Path.of(args[0]));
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
