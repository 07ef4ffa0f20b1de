/*
 * Runs one query whose two columns are SDO_GEOMETRY values and checks that
 * JDBCAdapter.getJGeometry turns each column object into a JGeometry whose toString lists gtype,
 * SRID, point, element info and ordinates.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Geometries read from the database stand-in through JDBCAdapter. */
class JdbcAdapterTest {

    @Test
    void geometryFromADatabaseValue() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:standin:jdbcadapter");
                ResultSet rs = c.createStatement().executeQuery("select sdo_geometry(2001, 4326, sdo_point_type(1, 2, null), null, null),"
                        + " sdo_geometry(2003, null, null, sdo_elem_info_array(1, 1003, 3), sdo_ordinate_array(0, 0, 2, 2)) from dual")) {
            // Selecting from dual gives a single row, so the cursor is advanced once before both
            // columns are read.
            rs.next();
            assertEquals("JGeometry(2001, 4326, [1.0, 2.0], null, null)", JDBCAdapter.getJGeometry(rs.getObject(1)).toString());
            // The null SRID prints as 0, and the rectangle (element info 1, 1003, 3) keeps just
            // its two given corners as ordinates.
            assertEquals("JGeometry(2003, 0, null, [1, 1003, 3], [0.0, 0.0, 2.0, 2.0])", JDBCAdapter.getJGeometry(rs.getObject(2)).toString());
        }
    }
}
