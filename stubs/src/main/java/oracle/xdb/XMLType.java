// Stands in for oracle.xdb.XMLType, the database's XML value as the driver hands it to Java: here
// the document's text, made from the OPAQUE value the database sends.
package oracle.xdb;

import java.nio.charset.StandardCharsets;

import oracle.sql.OPAQUE;

public class XMLType {

    private final String text;

    private XMLType(String text) {
        this.text = text;
    }

    /** The XML value held in the OPAQUE: its bytes, UTF-8 encoded. */
    public static XMLType createXML(OPAQUE opaque) {
        return new XMLType(new String(opaque.getBytesValue(), StandardCharsets.UTF_8));
    }

    /** The document as text. */
    public String getStringVal() {
        return text;
    }
}
