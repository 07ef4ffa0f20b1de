package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.List;

public class QuotedStringUtils {

    /**
     * The key part of an IRI template: "/K1={K1};K2={K2}" for the key columns K1, K2. This is the
     * form that generateR2RML strips from an RMAP's template before it appends other keys.
     */
    public static String getR2RMLFormattedKeys(List<QuotedString> keys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i).getUnquoted();
            sb.append(i == 0 ? "/" : ";").append(key).append("={").append(key).append("}");
        }
        return sb.toString();
    }
}
