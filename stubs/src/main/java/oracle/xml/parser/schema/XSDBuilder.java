// Stands in for oracle.xml.parser.schema.XSDBuilder, the XML library's schema compiler: here the
// JDK's SchemaFactory for W3C XML Schema. The schemas a schema includes or imports are asked of
// the entity resolver first, when one is set.
package oracle.xml.parser.schema;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XSDBuilder {

    private EntityResolver resolver;

    public void setEntityResolver(EntityResolver resolver) {
        this.resolver = resolver;
    }

    public XMLSchema build(URL url) throws XSDException {
        return build(new StreamSource(url.toExternalForm()), url.toExternalForm());
    }

    public XMLSchema build(InputSource source) throws XSDException {
        return build(new SAXSource(source), source.getSystemId());
    }

    private XMLSchema build(Source source, String location) throws XSDException {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        if (resolver != null) {
            factory.setResourceResolver((type, namespace, publicId, systemId, baseURI) -> {
                try {
                    String where = baseURI == null || systemId == null ? systemId : URI.create(baseURI).resolve(systemId).toString();
                    InputSource found = resolver.resolveEntity(publicId, where);
                    if (found == null) {
                        return null;
                    }
                    LSInput input = ((DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .getDOMImplementation()).createLSInput();
                    input.setCharacterStream(found.getCharacterStream());
                    input.setByteStream(found.getByteStream());
                    input.setEncoding(found.getEncoding());
                    input.setPublicId(found.getPublicId());
                    input.setSystemId(found.getSystemId() == null ? where : found.getSystemId());
                    return input;
                } catch (SAXException | IOException | ParserConfigurationException | IllegalArgumentException e) {
                    throw new IllegalStateException("Cannot resolve " + systemId + ": " + e.getMessage(), e);
                }
            });
        }
        try {
            return new XMLSchema(factory.newSchema(source));
        } catch (SAXException | IllegalStateException e) {
            throw new XSDException("Cannot build the schema " + location + ": " + e.getMessage(), e);
        }
    }
}
