// Stands in for oracle.xml.parser.v2.DOMParser, the XML library's DOM parser: here the JDK's
// DocumentBuilder, validating against the XMLSchema set while it parses. Each error and warning
// is written to the error stream with its line and column; the first error ends the parse with
// an XMLParseException.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import oracle.xml.parser.schema.XMLSchema;

public class DOMParser {

    /** The validation mode that validates against the XML Schema set. */
    public static final int SCHEMA_VALIDATION = 3;

    private XMLSchema schema;
    private int validationMode;
    private boolean expandEntityRef = true;
    private boolean secure;
    private boolean preserveWhitespace = true;
    private PrintStream errorStream = System.err;

    public void setXMLSchema(Object schema) {
        this.schema = (XMLSchema) schema;
    }

    public void setValidationMode(int mode) {
        this.validationMode = mode;
    }

    /**
     * "oracle.xml.parser.XMLParser.ExpandEntityRef" (Boolean): whether entity references are
     * replaced by their text; "oracle.xdkjava.security.entityExpansionDepth" (Integer): here it
     * turns on the JDK's secure processing, whose limits bound entity expansion.
     */
    public void setAttribute(String name, Object value) {
        switch (name) {
        case "oracle.xml.parser.XMLParser.ExpandEntityRef":
            expandEntityRef = (Boolean) value;
            break;
        case "oracle.xdkjava.security.entityExpansionDepth":
            secure = true;
            break;
        default:
            throw new IllegalArgumentException("Unknown parser attribute: " + name);
        }
    }

    public void setPreserveWhitespace(boolean preserve) {
        this.preserveWhitespace = preserve;
    }

    public void setErrorStream(OutputStream out) {
        this.errorStream = new PrintStream(out, true, StandardCharsets.UTF_8);
    }

    public void parse(URL url) throws IOException, SAXException {
        parse(new InputSource(url.toExternalForm()));
    }

    public void parse(InputSource source) throws IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(expandEntityRef);
        factory.setIgnoringElementContentWhitespace(!preserveWhitespace);
        if (validationMode == SCHEMA_VALIDATION && schema != null) {
            factory.setSchema(schema.getSchema());
        }
        DocumentBuilder builder;
        try {
            if (secure) {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            }
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
                errorStream.println("Warning: " + new XMLParseException(e).getMessage());
            }

            @Override
            public void error(SAXParseException e) throws XMLParseException {
                XMLParseException error = new XMLParseException(e);
                errorStream.println("Error: " + error.getMessage());
                throw error;
            }

            @Override
            public void fatalError(SAXParseException e) throws XMLParseException {
                error(e);
            }
        });
        builder.parse(source);
    }

    /** The stand-in keeps no parsed document, so there is nothing to drop; the settings stay. */
    public void reset() {
    }
}
