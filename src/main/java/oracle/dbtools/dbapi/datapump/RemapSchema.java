/*
 * Holds a source and a target schema name, bound from the JSON source and target properties or set
 * through the setters; toString joins them as source->target, so HR moved to HR2 prints HR->HR2,
 * and a missing side prints as null.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A schema that an import moves the objects of another schema into.
 */
public class RemapSchema {
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return source + "->" + target;
    }

    @JsonProperty("source")
    String source;
    @JsonProperty("target")
    String target;
}
