package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource map (RMAP): the table whose rows become resources, the key columns, the IRI template
 * of the resources, their class and the properties taken from the other columns.
 */
public class RMAP {
    public String name;
    public String table;
    public List<QuotedString> keys = new ArrayList<QuotedString>();
    public String iri;
    public String className;
    public boolean hasProperties;
    public List<Property> properties = new ArrayList<Property>();
}
