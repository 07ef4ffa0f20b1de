package oracle.spatial.rdf.server.parser.rdfddl;

/**
 * One PROPERTY of an RMAP: the predicate, the object map kind (lower-cased, e.g. "column"), its
 * value as written, the term type ("literal", "language", "iri" or "") and the datatype or
 * language tag.
 */
public class Property {
    public String predIri;
    public String formatType;
    public String value;
    public String termType;
    public String datatype;

    public Property(String predIri, String formatType, String value, String termType, String datatype) {
        this.predIri = predIri;
        this.formatType = formatType;
        this.value = value;
        this.termType = termType;
        this.datatype = datatype;
    }
}
