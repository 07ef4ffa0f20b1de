package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.ArrayList;
import java.util.List;

/**
 * A triples map (TMAP): a predicate between the resources of two RMAPs, joined through the key
 * columns of its table. The source and target RMAP keys stay empty unless given, and then the
 * keys of the referenced RMAP are used.
 */
public class TMAP {
    public String name;
    public String table;
    public List<QuotedString> keys = new ArrayList<QuotedString>();
    public boolean hasProperties;
    public String keyRMAP;
    public String predicate;
    public String sourceRmap;
    public List<QuotedString> sourceKeys = new ArrayList<QuotedString>();
    public List<QuotedString> sourceRmapKeys = new ArrayList<QuotedString>();
    public String sourceClass;
    public String targetRmap;
    public List<QuotedString> targetKeys = new ArrayList<QuotedString>();
    public List<QuotedString> targetRmapKeys = new ArrayList<QuotedString>();
    public String targetClass;
}
