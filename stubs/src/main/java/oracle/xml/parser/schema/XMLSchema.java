// Stands in for oracle.xml.parser.schema.XMLSchema, the XML library's compiled XML Schema: here
// the JDK's javax.xml.validation.Schema, as XSDBuilder builds it and DOMParser validates with it.
package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

public class XMLSchema {

    final Schema schema;

    XMLSchema(Schema schema) {
        this.schema = schema;
    }

    /** The compiled schema. */
    public Schema getSchema() {
        return schema;
    }
}
