// Stands in for oracle.xml.parser.schema.XSDException, the XML library's error for a schema that
// cannot be read or compiled.
package oracle.xml.parser.schema;

public class XSDException extends Exception {

    public XSDException(String message, Throwable cause) {
        super(message, cause);
    }
}
