package oracle.spatial.rdf.server.parser.rdfddl;

/**
 * One PREFIX entry of the PREFIXES block: the prefix as written, colon included (e.g. "ex:"), and
 * the namespace IRI without its angle brackets.
 */
public class Prefix {
    public String prefix;
    public String uri;
}
