package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The Hilbert curve, and point-cloud blocking in Hilbert order inside the database stand-in. */
class HilbertTest {

    @Test
    void roundTripAlongNeighbouringCells() {
        // On the 16 x 16 grid, each of the 256 indexes converts back to itself, and each step
        // moves to a cell one unit away; index 0 must map to the starting value {0, 0}.
        long[] previous = {0, 0};
        for (long d = 0; d < 256; d++) {
            long[] xy = Hilbert.hilbert_d2xy(16, d);
            assertEquals(d, Hilbert.hilbert_xy2d(16, xy[0], xy[1]));
            assertEquals(d == 0 ? 0 : 1, Math.abs(xy[0] - previous[0]) + Math.abs(xy[1] - previous[1]), "d " + d);
            previous = xy;
        }
    }

    @Test
    void blocksPointsAndAppendsToTheBlockOfTheirIndex() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:default:connection:"); Statement s = c.createStatement()) {
            createTables(s, "HIL");
            // The extent metadata gives X and Y the range 0 to 4 and Z the range 0 to 8.
            s.execute("insert into user_sdo_geom_metadata values ('HIL_BLK', 'BLK_EXTENT', sdo_dim_array("
                    + "sdo_dim_element('X', 0, 4, 1), sdo_dim_element('Y', 0, 4, 1), sdo_dim_element('Z', 0, 8, 1)), null)");
            // Hilbert indexes on the 4 x 4 grid: 15, 0, 2, 5, 8; the last point (7) is appended.
            int[][] points = {{3, 0}, {0, 0}, {1, 1}, {0, 3}, {2, 2}, {1, 2}};
            // The first five points go into HIL_IN and the sixth into HIL_ADD; z is x + y, d is
            // the Hilbert index on the 4 x 4 grid and rid is the point's position in the array.
            for (int i = 0; i < points.length; i++) {
                try (PreparedStatement ins = c.prepareStatement("insert into " + (i < 5 ? "HIL_IN" : "HIL_ADD")
                        + " values (?, ?, ?, ?, ?)")) {
                    int x = points[i][0];
                    int y = points[i][1];
                    ins.setInt(1, x);
                    ins.setInt(2, y);
                    ins.setInt(3, x + y);
                    ins.setLong(4, Hilbert.hilbert_xy2d(4, x, y));
                    ins.setInt(5, i);
                    ins.executeUpdate();
                }
            }

            // The expected rows are blocks of at most two points in index order: 0 and 2 give lhv
            // 2, and 5 and 8 give lhv 8, while the lone index 15 gets Long.MAX_VALUE; each extent
            // is the min and max corner, e.g. [0,0,0] to [1,1,2].
            Hilbert.generateBlocksFromInputTable(1, 0, "HIL_IN", "HIL_BLK", 2, 1, 3, null);
            assertEquals("1 2 2 JGeometry(3008, 0, null, [1, 1007, 3], [0.0, 0.0, 0.0, 1.0, 1.0, 2.0]) 0,0,0:1:0 1,1,2:1:1\n"
                    + "2 2 8 JGeometry(3008, 0, null, [1, 1007, 3], [0.0, 2.0, 3.0, 2.0, 3.0, 4.0]) 0,3,3:2:0 2,2,4:2:1\n"
                    + "3 1 9223372036854775807 JGeometry(3008, 0, null, [1, 1007, 3], [3.0, 0.0, 3.0, 3.0, 0.0, 3.0]) 3,0,3:3:0\n",
                    blocks(s));

            // Point (1,2) has index 7, and 5 < 7 <= 8 places it in block 2 as that block's point
            // 2; the count rises to 3, while lhv and extent stay unchanged because (1,2,3) already
            // lies inside the extent.
            Hilbert.addToBlocksFromInputTable(1, "HIL_ADD", "HIL_BLK", 2);
            assertEquals("2 3 8 JGeometry(3008, 0, null, [1, 1007, 3], [0.0, 2.0, 3.0, 2.0, 3.0, 4.0]) 0,3,3:2:0 2,2,4:2:1 1,2,3:2:2\n",
                    blocks(s).split("(?<=\n)")[1]);
        }
    }

    /**
     * Index 15 lies above every lhv, so it joins block 2, the last block, which then holds 3
     * points and has lhv Long.MAX_VALUE.
     */
    @Test
    void lastFullBlockTakesEveryLaterIndex() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:default:connection:"); Statement s = c.createStatement()) {
            createTables(s, "HIL_FULL");
            // Hilbert indexes 0, 2, 5, 8 fill two blocks of 2; the point with index 15 is appended.
            s.execute("insert into HIL_FULL_IN values (0, 0, 0, 0, 1), (1, 1, 2, 2, 2), (0, 3, 3, 5, 3), (2, 2, 4, 8, 4)");
            s.execute("insert into HIL_FULL_ADD values (3, 0, 3, 15, 5)");
            Hilbert.generateBlocksFromInputTable(1, 0, "HIL_FULL_IN", "HIL_FULL_BLK", 2, 1, 3, null);
            Hilbert.addToBlocksFromInputTable(1, "HIL_FULL_ADD", "HIL_FULL_BLK", 2);
            try (ResultSet rs = s.executeQuery("select num_points, lhv from HIL_FULL_BLK where blk_id = 2")) {
                rs.next();
                assertEquals("3 " + Long.MAX_VALUE, rs.getLong(1) + " " + rs.getLong(2));
            }
        }
    }

    /** The point tables {@code <prefix>_IN} and {@code <prefix>_ADD}, and the block table {@code <prefix>_BLK}. */
    private static void createTables(Statement s, String prefix) throws Exception {
        for (String table : new String[] {prefix + "_IN", prefix + "_ADD"}) {
            s.execute("create table " + table + " (val_d1 number, val_d2 number, val_d3 number, d number, rid number)");
        }
        s.execute("create table " + prefix + "_BLK (obj_id number, blk_id number primary key, blk_extent sdo_geometry,"
                + " blk_domain varchar2(1), pcblk_min_res number, pcblk_max_res number, num_points number,"
                + " num_unsorted_points number, pt_sort_dim number, points blob)");
    }

    /** Each block: id, number of points, lhv, extent, and its points as x,y,z:block:point. */
    private static String blocks(Statement s) throws Exception {
        StringBuilder text = new StringBuilder();
        // Only reads HIL_BLK, so it serves the first test's tables alone.
        try (ResultSet rs = s.executeQuery("select blk_id, num_points, lhv, blk_extent, points from HIL_BLK order by blk_id")) {
            while (rs.next()) {
                text.append(rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + JDBCAdapter.getJGeometry(rs.getObject(4)));
                // The blob holds, for each point, three doubles followed by two ints; they are
                // read until the stream is empty, and the doubles are cut to ints to keep the text
                // short.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getBytes(5)));
                while (in.available() > 0) {
                    text.append(" " + (int) in.readDouble() + "," + (int) in.readDouble() + "," + (int) in.readDouble()
                            + ":" + in.readInt() + ":" + in.readInt());
                }
                text.append('\n');
            }
        }
        return text.toString();
    }
}
