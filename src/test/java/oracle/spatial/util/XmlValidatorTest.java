package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLParseException;

/** XML validated against a schema file, and against a schema registered in the database stand-in. */
class XmlValidatorTest {

    private static final String DATA = "examples/data/util/";

    @Test
    void fileAgainstSchemaFile() throws Exception {
        // main with valid input passes only if nothing is thrown.
        XMLValidator.main(new String[] {DATA + "shape.xml", DATA + "shape.xsd"});
        XMLParseException e = assertThrows(XMLParseException.class,
                () -> XMLValidator.process(DATA + "bad.xml", DATA + "shape.xsd"));
        assertEquals(4, e.getLineNumber());
        assertTrue(e.getMessage().contains("line 4, column 20: cvc-datatype-valid"), e.getMessage());
    }

    @Test
    void clobAgainstSchemaInTheDatabase() throws Exception {
        String url = "http://example.com/shape.xsd";
        try (Connection c = DriverManager.getConnection("jdbc:standin:xmlschemas")) {
            // The schema is registered first because isSchemaValid looks it up by this URL.
            try (CallableStatement register = c.prepareCall("begin dbms_xmlschema.registerSchema(?, ?); end;")) {
                register.setString(1, url);
                register.setString(2, Files.readString(Path.of(DATA + "shape.xsd")));
                register.execute();
            }
            XMLValidator2 validator = new XMLValidator2(c);
            // isSchemaValid returns 1 for a valid document and 0 for an invalid one; the messages
            // are then read from getErrors.
            assertEquals(1, validator.isSchemaValid(clob(c, "shape.xml"), url));
            assertEquals(0, validator.isSchemaValid(clob(c, "bad.xml"), url));
            assertTrue(validator.getErrors().contains("line 4, column 20: cvc-datatype-valid"), validator.getErrors());
        }
    }

    private static CLOB clob(Connection c, String file) throws Exception {
        CLOB clob = new CLOB(c.createClob());
        // JDBC positions start at 1, so this writes the whole file from the first character.
        clob.setString(1, Files.readString(Path.of(DATA + file)));
        return clob;
    }
}
