package oracle.spatial.util;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads the schemas registered in a database: the text of the schema registered under the
 * requested URL, from the ALL_XML_SCHEMAS view. A location that no schema is registered under
 * gives a source with only that location, so the parser reads it from the location itself, and a
 * failure to read it names it.
 */
public class SchemaEntityResolver implements EntityResolver {

    private final Connection conn;

    public SchemaEntityResolver(Connection conn) {
        this.conn = conn;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "select schema from all_xml_schemas where schema_url = ?")) {
            stmt.setString(1, systemId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return new InputSource(systemId);
                }
                InputSource source = new InputSource(new StringReader(
                        JDBCAdapter.getXMLType(rs.getObject(1)).getStringVal()));
                source.setPublicId(publicId);
                source.setSystemId(systemId);
                return source;
            }
        } catch (SQLException e) {
            throw new SAXException("Cannot load the schema " + systemId + ": " + e.getMessage(), e);
        }
    }
}
