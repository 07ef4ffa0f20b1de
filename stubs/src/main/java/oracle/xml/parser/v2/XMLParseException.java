// Stands in for oracle.xml.parser.v2.XMLParseException, the XML library's error for a document
// that is not well-formed or not valid: the message gives the document, line and column.
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException {

    public XMLParseException(SAXParseException error) {
        super((error.getSystemId() == null ? "" : error.getSystemId() + ": ") + "line " + error.getLineNumber() + ", column " + error.getColumnNumber()
                + ": " + error.getMessage(), error.getPublicId(), error.getSystemId(), error.getLineNumber(),
                error.getColumnNumber());
    }
}
