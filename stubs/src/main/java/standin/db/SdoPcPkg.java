// Part of the database stand-in (it stands in for the database's spatial types, its geometry
// metadata and its point-cloud package SDO_PC_PKG): SDO_GEOMETRY, SDO_POINT_TYPE,
// SDO_ELEM_INFO_ARRAY, SDO_ORDINATE_ARRAY, SDO_DIM_ELEMENT and SDO_DIM_ARRAY are H2 functions
// making oracle.sql.STRUCT and ARRAY values, and H2 domains (over JAVA_OBJECT) for the columns that
// keep them; USER_SDO_GEOM_METADATA gives the dimensions of a geometry column, from which
// SDO_PC_PKG.GET_PC_BLK_TABLE_EXT_DIM answers. Also the dictionary view ALL_TAB_COLUMNS.
package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class SdoPcPkg implements PackageHandler {

    @Override
    public String name() {
        return "SDO_PC_PKG";
    }

    @Override
    public void open(Connection database) throws SQLException {
        String[][] types = {{"SDO_GEOMETRY", "sdoGeometry"}, {"SDO_POINT_TYPE", "sdoPointType"},
            {"SDO_ELEM_INFO_ARRAY", "sdoElemInfoArray"}, {"SDO_ORDINATE_ARRAY", "sdoOrdinateArray"},
            {"SDO_DIM_ELEMENT", "sdoDimElement"}, {"SDO_DIM_ARRAY", "sdoDimArray"}};
        try (Statement stmt = database.createStatement()) {
            for (String[] type : types) {
                stmt.execute("create domain " + type[0] + " as java_object");
                stmt.execute("create alias " + type[0] + " for \"" + SdoPcPkg.class.getName() + "." + type[1] + "\"");
            }
            stmt.execute("create table user_sdo_geom_metadata (table_name varchar2(128), column_name varchar2(1024),"
                    + " diminfo sdo_dim_array, srid number)");
            // The current schema's tables are the session user's, as in the database.
            stmt.execute("create or replace view all_tab_columns as select case when table_schema = current_schema"
                    + " then user else table_schema end owner, table_name, column_name, data_type"
                    + " from information_schema.columns");
        }
    }

    /**
     * GET_PC_BLK_TABLE_EXT_DIM(blk_table): the number of dimensions of the block table's BLK_EXTENT
     * column in USER_SDO_GEOM_METADATA; no row when it has none.
     */
    @Override
    public void call(Call call) throws SQLException {
        if (!call.procedure().equals("GET_PC_BLK_TABLE_EXT_DIM")) {
            throw call.unanswered();
        }
        String table = call.string(1);
        SimpleResultSet result = new SimpleResultSet();
        result.addColumn("EXT_DIM", Types.INTEGER, 10, 0);
        try (PreparedStatement stmt = call.database().prepareStatement("select diminfo from user_sdo_geom_metadata"
                + " where table_name = ? and column_name = 'BLK_EXTENT'")) {
            stmt.setString(1, table.substring(table.lastIndexOf('.') + 1));
            try (ResultSet rows = stmt.executeQuery()) {
                if (rows.next()) {
                    result.addRow(((ARRAY) rows.getObject(1)).getOracleArray().length);
                }
            }
        }
        call.result(result);
    }

    // The values are declared as Object, so H2 keeps them whole (JAVA_OBJECT) rather than as its
    // own ARRAY.

    public static Object sdoGeometry(Integer gtype, Integer srid, Object point, Object elemInfo, Object ordinates) {
        return new STRUCT(new StructDescriptor("MDSYS.SDO_GEOMETRY"), new Object[] {gtype, srid, point, elemInfo, ordinates});
    }

    public static Object sdoPointType(Double x, Double y, Double z) {
        return new STRUCT(new StructDescriptor("MDSYS.SDO_POINT_TYPE"), new Object[] {x, y, z});
    }

    public static Object sdoElemInfoArray(int... values) throws SQLException {
        return new ARRAY(new ArrayDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY"), values);
    }

    public static Object sdoOrdinateArray(double... values) throws SQLException {
        return new ARRAY(new ArrayDescriptor("MDSYS.SDO_ORDINATE_ARRAY"), values);
    }

    public static Object sdoDimElement(String name, Double lowerBound, Double upperBound, Double tolerance) {
        return new STRUCT(new StructDescriptor("MDSYS.SDO_DIM_ELEMENT"), new Object[] {name, lowerBound, upperBound, tolerance});
    }

    public static Object sdoDimArray(Object... elements) throws SQLException {
        return new ARRAY(new ArrayDescriptor("MDSYS.SDO_DIM_ARRAY"), elements);
    }
}
