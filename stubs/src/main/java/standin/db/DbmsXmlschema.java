// Part of the database stand-in (it stands in for the database's XML schema registry: the
// DBMS_XMLSCHEMA package and the ALL_XML_SCHEMAS view): REGISTERSCHEMA(schemaurl, schemadoc) keeps
// the schema document, as an XMLType value (oracle.sql.OPAQUE of its UTF-8 text), in the table
// ALL_XML_SCHEMAS under its URL.
package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.OPAQUE;

public class DbmsXmlschema implements PackageHandler {

    @Override
    public String name() {
        return "DBMS_XMLSCHEMA";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement stmt = database.createStatement()) {
            stmt.execute("create table all_xml_schemas (owner varchar2(128), schema_url varchar2(700) primary key,"
                    + " local varchar2(3), schema java_object)");
        }
    }

    @Override
    public void call(Call call) throws SQLException {
        if (!call.procedure().equals("REGISTERSCHEMA")) {
            throw call.unanswered();
        }
        try (PreparedStatement stmt = call.database().prepareStatement(
                "insert into all_xml_schemas values (user, ?, 'YES', ?)")) {
            stmt.setString(1, call.string(1));
            stmt.setObject(2, new OPAQUE(call.bytes(2)));
            call.updateCount(stmt.executeUpdate());
        }
    }
}
