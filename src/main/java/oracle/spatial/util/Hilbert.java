/*
 * Builds spatially compact blocks of points from an input table in which each row carries
 * coordinate columns and a precomputed Hilbert value d. HilbertSelectResultSet streams the rows in
 * d order. BlockRecord packs each point as binary records into a BLOB, and MBR tracks the block's
 * bounding box. generateBlocksFromInputTable inserts new block rows whenever a block fills up or d
 * jumps ahead; each row is stored with its last d as lhv. addToBlocksFromInputTable appends
 * further points to an object's existing blocks, placing each point in the first block, in lhv
 * order, whose lhv is at least the point's d. Two static helpers convert between 2D grid
 * coordinates and Hilbert distance.
 */
package oracle.spatial.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.BLOB;

/**
 * Use clustering to generate a set of spatially compact blocks from an unblocked
 * input data table.
 *
 */
public class Hilbert {

    // encapsulates the JDBC result set for the input data table
    private static class HilbertSelectResultSet {

        /**
         * The live cursor, replaced by a fresh execution of m_selectStm once the row count passes
         * one billion.
         */
        private ResultSet m_currentResultSet;
        private final String m_query;
        private final PreparedStatement m_selectStm;
        private final int m_numDims;

        /**
         * Rows consumed from the current cursor; set back to 1 after a reopen.
         */
        private long m_numResult;
        /**
         * The d of the billionth row, later bound as the exclusive lower limit of the reopened
         * query.
         */
        private long m_dAtOneBillion;

        /**
         * The select lists val_d1..val_dN and then d, so d is always column numDims + 1; rows are
         * ordered by d, then by each coordinate. For numDims 3 the query is "select val_d1,
         * val_d2, val_d3, d from T where d > ? order by d, val_d1, val_d2, val_d3".
         */
        public HilbertSelectResultSet(Connection connection, String inputTableName, int numDims) throws SQLException {
            this.m_numDims = numDims;

            // select every point in the data table in hilbert order
            String colNamesForSql = "";
            String orderColsForSql = "";
            for (int i = 0; i < numDims; i++) {
                colNamesForSql += "val_d" + (i + 1) + ", ";
                orderColsForSql += ", val_d" + (i + 1);
            }
            m_query = "select " + colNamesForSql + "d"
                    + " from " + Util.enquoteTableName(connection, inputTableName)
                    + " where d > ? order by d" + orderColsForSql;

            m_selectStm = connection.prepareStatement(m_query);
            // Long.MIN_VALUE as the first bound admits every row whose d is above the smallest
            // long.
            m_selectStm.setLong(1, Long.MIN_VALUE);
            m_currentResultSet = m_selectStm.executeQuery();
        }

        public boolean next() throws SQLException {

            // after one billion rows, close the current result set and reopen
            // the query for rows where d is greater than the d reached at that point
            //
            if (m_numResult == (long) 1E9) {
                // getD is read before the cursor advances, so it captures the d of the row most
                // recently returned, the billionth one.
                m_dAtOneBillion = getD();
            }

            m_numResult++;

            boolean ret;
            ret = m_currentResultSet.next();

            // Rows sharing the saved d still come from the old cursor. The first row with a larger
            // d triggers the reopen, and the query with "d > saved" then returns that same row
            // first, so rows continue in d order. The counter becomes 1 because that row is now
            // consumed.
            if ((m_numResult > (long) 1E9) && (getD() > m_dAtOneBillion)) {
                m_currentResultSet.close();

                m_selectStm.setLong(1, m_dAtOneBillion);
                m_currentResultSet = m_selectStm.executeQuery();
                ret = m_currentResultSet.next();
                m_numResult = 1;
            }

            return ret;
        }

        public long getD() throws SQLException {
            // d follows the numDims coordinate columns, e.g. column 4 when there are 3 dimensions.
            return m_currentResultSet.getLong(m_numDims + 1);
        }

        /**
         * colIndex is 1-based; indexes 1..numDims hold the coordinates.
         */
        public double getDouble(int colIndex) throws SQLException {
            return m_currentResultSet.getDouble(colIndex);
        }

        /**
         * Applies only to the cursor that is open now.
         */
        public void setFetchSize(int fetchSize) throws SQLException {
            m_currentResultSet.setFetchSize(fetchSize);
        }

        public void close() throws SQLException {
            m_currentResultSet.close();
            m_selectStm.close();
        }

        public boolean isAfterLast() throws SQLException {
            return m_currentResultSet.isAfterLast();
        }
    }

    /*
  convert (x,y) to d
     */
    public static long hilbert_xy2d(long dim, long x, long y) {

        // Maps a cell (x, y) of a dim-by-dim grid to its distance along the Hilbert curve, where
        // dim is a power of two and 0 <= x, y < dim. It works from the top bit s = dim/2 down. At
        // each level it adds s*s times the quadrant index (3*rx)^ry, which gives 0, 1, 2, 3 for
        // (rx, ry) = (0,0), (0,1), (1,1), (1,0). Example: dim 2, (1,0) gives rx 1, ry 0, so d = 3.
        long rx;
        long ry;
        long s;
        long d = 0L;
        long xx = x;
        long yy = y;
        long rot_temp;

        for (s = dim >> 1; s >= 1; s = s >> 1) {
            rx = (xx & s) > 0 ? 1 : 0;
            ry = (yy & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);

            // In the lower half the sub-curve is rotated, and also mirrored when rx is 1, so that
            // the lower bits are read in the child square's orientation.
            if (ry == 0) {
                if (rx == 1) {
                    xx = s - 1 - xx;
                    yy = s - 1 - yy;
                }
                rot_temp = xx;
                xx = yy;
                yy = rot_temp;
            }
        }
        return d;
    }

    /*
  convert d to (x,y)
     */
    public static long[] hilbert_d2xy(long dim, long d) {

        // Inverse of hilbert_xy2d. It consumes two bits of d per level, from s = 1 upward, undoing
        // each rotation before adding the level's offset. Example: dim 2, d 3 gives rx 1 and ry 1
        // & (3^1) = 0; the mirror and swap leave (0,0), then the offset s*rx gives (1,0).
        long rx;
        long ry;
        long s;
        long x = 0L;
        long y = 0L;
        long t = d;
        long rot_temp;

        for (s = 1; s < dim; s *= 2) {
            rx = 1 & (t / 2);
            ry = 1 & (t ^ rx);
            if (ry == 0) {
                if (rx == 1) {
                    x = s - 1 - x;
                    y = s - 1 - y;
                }
                rot_temp = x;
                x = y;
                y = rot_temp;
            }
            x += (s * rx);
            y += (s * ry);
            t /= 4;

        }

        return new long[]{x, y};
    }

    /**
     * Appends points to the existing blocks of objId. numDims is fixed at 3, and blocks are read
     * in lhv order through a scrollable updatable cursor locked with "for update". Input points
     * arrive in d order. Each point goes to the first block with lhv >= d, and that block's
     * num_points is rewritten when the stream moves past it.
     */
    public static void addToBlocksFromInputTable(long objId, String inputTableName, String blkTableName,
            int fetchSize) throws IOException, SQLException {

        final int numDims = 3;

        Connection connection = DriverManager.getConnection("jdbc:default:connection:");

        PreparedStatement getBlocksStm;
        getBlocksStm = connection.prepareStatement(""
                + "select\n"
                + "  blk_id,\n"
                + "  lhv,\n"
                + "  points,\n"
                + "  num_points\n"
                + "from\n"
                + "  " + Util.enquoteTableName(connection, blkTableName) + "\n"
                + "where\n"
                + "  obj_id = ?\n"
                + "order by\n"
                + "  lhv\n"
                + "for update of points, num_points",
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE);
        getBlocksStm.setLong(1, objId);
        ResultSet getBlocksRs = getBlocksStm.executeQuery();

        HilbertSelectResultSet selectResult
                = new HilbertSelectResultSet(connection, inputTableName, numDims);

        BufferedOutputStream tmpBlobOs = null;
        DataOutputStream tmpLob = null;

        // prevLHV holds the lhv of the last block visited. Starting at Long.MIN_VALUE forces the
        // block cursor to advance for the first point.
        long prevLHV = Long.MIN_VALUE;
        long currLHV;

        BlockRecord record = new BlockRecord(numDims);

        // Stays -1 until at least one block row has been visited, so no block is finalized before
        // one has been opened.
        int id = -1;
        try {
            while (selectResult.next()) {
                currLHV = selectResult.getD();

                // A d beyond the current block's lhv means the current block receives no more
                // points. Its stream is closed and num_points is set to the last point id plus
                // one.
                if (currLHV > prevLHV && id >= 0) {
                    // finalize previous block
                    tmpBlobOs.close();

                    // update points and num_points column for previous block
                    getBlocksRs.updateInt(4, record.ptId + 1);
                    getBlocksRs.updateRow();
                }

                // Skips blocks until one has lhv >= d, recording each visited lhv in prevLHV.
                while (currLHV > prevLHV && getBlocksRs.next()) {
                    id = getBlocksRs.getInt(1);

                    long tmpNext;
                    try {
                        tmpNext = getBlocksRs.getLong(2);
                    } catch (SQLException e) {
                        // The raw text of lhv is printed before the read failure is rethrown.
                        System.out.println("Value " + getBlocksRs.getString(2));
                        throw new RuntimeException(e);
                    }
                    prevLHV = tmpNext;

                    if (currLHV <= tmpNext) {
                        // found, open the block's points blob for appending
                        Blob pointsBlob = getBlocksRs.getBlob(3);
                        // Writes start at length + 1, the first byte after the current contents.
                        // The 32 * fetchSize buffer matches fetchSize records of 32 bytes each
                        // (three 8-byte doubles and two 4-byte ints).
                        tmpBlobOs = new BufferedOutputStream(pointsBlob.setBinaryStream(pointsBlob.length() + 1L), 32 * fetchSize);
                        tmpLob = new DataOutputStream(tmpBlobOs);
                        record.blkId = id;
                        // Starts one below the stored count because ptId is incremented before
                        // each write. For a block with 5 points, the first appended point gets id
                        // 5, and num_points becomes 6.
                        record.ptId = getBlocksRs.getInt(4) - 1;
                    }
                }

                record.read(selectResult);

                // write to output stream
                record.ptId++;
                record.write(tmpLob);
            }

            // finalize block
            if (record.ptId > 0) {
                // close blob
                tmpBlobOs.close();

                // update points and num_points column for previous block
                getBlocksRs.updateInt(4, record.ptId + 1);
                getBlocksRs.updateRow();

                // The commit is made only inside this branch.
                connection.commit();
            }

        } catch (Exception e) {
            System.out.println("Hilbert blocking Error!");
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            getBlocksRs.close();
            getBlocksStm.close();
            selectResult.close();
        }
    }

    /**
     * Adds a numeric lhv column to the block table if the data dictionary lists none. A name such
     * as "S.T" is split at the first dot; with no dot, the owner falls back to the current user
     * through nvl. Names are compared exactly as passed, so they must match the dictionary's
     * stored case.
     */
    public static void confirmLhvColumn(Connection connection, String blkTableName) throws SQLException {
        int pos;
        String table, schema;
        if ((pos = blkTableName.indexOf(".")) < 0) {
            table = blkTableName;
            schema = null;
        } else {
            schema = blkTableName.substring(0, pos);
            table = blkTableName.substring(pos + 1);
        }

        PreparedStatement lhvCountStm = connection.prepareStatement(""
                + "select\n"
                + "  count(*)\n"
                + "from\n"
                + "  all_tab_columns\n"
                + "where\n"
                + "  owner = nvl(?, user) and\n"
                + "  table_name = ? and\n"
                + "  column_name = 'LHV'");
        lhvCountStm.setString(1, schema);
        lhvCountStm.setString(2, table);

        ResultSet tableInfo = lhvCountStm.executeQuery();
        // count(*) without group by returns one row, so the else branch is reached only if the
        // query yields nothing.
        if (tableInfo.next()) {
            int columnCount = tableInfo.getInt(1);
            tableInfo.close();

            if (columnCount == 0) {
                Statement updStm = connection.createStatement();
                updStm.executeUpdate("alter table " + Util.enquoteTableName(connection, blkTableName) + " add (lhv number)");
                updStm.close();
            }
            lhvCountStm.close();
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Builds the block insert. With 2 dimensions the extent is a rectangle polygon (2003, element
     * 1003/3) with 4 ordinates; any other count, including 0, gives a 3D box (3008, element
     * 1007/3) with 6 ordinates. An srid of 0 becomes a null srid. Bind order is obj_id, blk_id,
     * the ordinates, num_points, num_unsorted_points, points and lhv, matching writeBlock.
     */
    private static PreparedStatement getBlockInsertionPreparedStatement(Connection connection, String blockTableName, long srid, int ndims) throws SQLException {
        return connection.prepareStatement(""
                + "insert /*+ APPEND */ into " + Util.enquoteTableName(connection, blockTableName) + " (\n"
                + "  obj_id,\n"
                + "  blk_id,\n"
                + "  blk_extent,\n"
                + "  blk_domain,\n"
                + "  pcblk_min_res,\n"
                + "  pcblk_max_res,\n"
                + "  num_points,\n"
                + "  num_unsorted_points,\n"
                + "  pt_sort_dim,\n"
                + "  points,\n"
                + "  lhv)\n"
                + "values (\n"
                + "  ?,\n"
                + "  ?,\n"
                + "  sdo_geometry(\n"
                + ((ndims == 2) ? "    2003,\n" : "    3008,\n")
                + "    " + (srid == 0 ? "null" : srid) + ",\n"
                + "    null,\n"
                + "    sdo_elem_info_array(\n"
                + ((ndims == 2) ? "      1, 1003, 3),\n" : "      1, 1007, 3),\n")
                + "    sdo_ordinate_array(\n"
                + ((ndims == 2) ? "      ?, ?,    ?, ?   )),\n" : "      ?, ?, ?, ?, ?, ?)),\n")
                + "  null,\n"
                + "  1,\n"
                + "  1,\n"
                + "  ?,\n"
                + "  ?,\n"
                + "  null,\n"
                + "  ?,\n"
                + "  ?)");
    }

    /**
     * Returns null when no target table is given. Otherwise it prepares an insert-select that
     * joins input rows to a table-valued bind parameter on rid = z, storing x as ptn_id and y as
     * point_id.
     */
    private static PreparedStatement getUnBlockedAttrsInsertionPreparedStatement(Connection connection, String inputTableName, String unblockedTableName, String blockTableName, long srid) throws SQLException {

        if (unblockedTableName == null) {
            return null;
        }

        return connection.prepareStatement(""
                + "insert /*+ APPEND */ into " + Util.enquoteTableName(connection, unblockedTableName) + " (\n"
                + "  select\n"
                + "    block.x ptn_id,\n"
                + "    block.y point_id,\n"
                + "    t.*\n"
                + "  from\n"
                + "    " + Util.enquoteTableName(connection, inputTableName) + " t,\n"
                + "    table(?) block  where\n"
                + "    t.rid = block.z)");
    }

    /**
     * One reusable buffer per point. It holds the coordinates of the current row plus the block
     * and point ids written after them.
     */
    private static class BlockRecord {

        protected double[] coords;
        protected int blkId = 1;
        protected int ptId = 0;

        protected BlockRecord(int ndims) {
            this.coords = new double[ndims];
        }

        public void read(HilbertSelectResultSet rs) throws SQLException {
            for (int i = 0; i < coords.length; i++) {
                coords[i] = rs.getDouble(i + 1);
            }
        }

        /**
         * Record layout is ndims doubles followed by blkId and ptId as 4-byte ints, in
         * DataOutputStream's big-endian order.
         */
        public void write(DataOutputStream tmpLob) throws IOException {
            for (int i = 0; i < coords.length; i++) {
                tmpLob.writeDouble(coords[i]);
            }

            tmpLob.writeInt(blkId);
            tmpLob.writeInt(ptId);
        }

        @Override
        public String toString() {
            // Expects at least three coordinates.
            return "[" + blkId + ", " + ptId + "]" + "(" + coords[0] + ", " + coords[1] + ", " + coords[2] + ")";
        }
    }

    /**
     * Bounding box with mins in coords[0..2] and maxes in coords[3..5].
     */
    private static class MBR {

        protected double[] coords;

        public MBR() {
            reset();
        }

        /**
         * Mins start at Double.MAX_VALUE and maxes at -Double.MAX_VALUE, so the first update sets
         * both sides to that point.
         */
        public void reset() {
            coords = new double[6];

            coords[0] = Double.MAX_VALUE;
            coords[1] = Double.MAX_VALUE;
            coords[2] = Double.MAX_VALUE;

            coords[3] = -Double.MAX_VALUE;
            coords[4] = -Double.MAX_VALUE;
            coords[5] = -Double.MAX_VALUE;
        }

        public void update(BlockRecord other) {
            if (other.coords[0] < coords[0]) {
                coords[0] = other.coords[0];
            }
            if (other.coords[1] < coords[1]) {
                coords[1] = other.coords[1];
            }
            // For 2D records the z bounds keep their starting values.
            if (other.coords.length > 2 && other.coords[2] < coords[2]) {
                coords[2] = other.coords[2];
            }

            if (other.coords[0] > coords[3]) {
                coords[3] = other.coords[0];
            }
            if (other.coords[1] > coords[4]) {
                coords[4] = other.coords[1];
            }
            if (other.coords.length > 2 && other.coords[2] > coords[5]) {
                coords[5] = other.coords[2];
            }
        }
    }

    /**
     * Asks sdo_pc_pkg for the block table's extent dimension count, returning 0 if the query
     * yields no row.
     */
    private static int getBlkTableMdNumDims(Connection connection, String blkTableName) throws SQLException {
        PreparedStatement stmt;
        ResultSet rs;

        stmt = connection.prepareStatement("select sdo_pc_pkg.get_pc_blk_table_ext_dim(blk_table => ?) from dual");
        stmt.setString(1, blkTableName);
        rs = stmt.executeQuery();
        if (rs.next()) {
            int ndims = rs.getInt(1);
            rs.close();
            stmt.close();
            return ndims;
        } else {
            return 0;
        }
    }

    /**
     * Inserts new blocks for objId from input points in d order. Points stream into a temporary
     * BLOB and into the MBR until the block closes. blkId counts up from 1, and each block's lhv
     * is the d of its last point. ndims sizes each point record, while the block table's own
     * dimension count shapes the extent.
     */
    public static void generateBlocksFromInputTable(long objId, long srid, String inputTableName, String blkTableName,
            int fetchSize, double sampleFraction, int ndims, String unBlockedTableName) throws IOException, SQLException {

        Connection connection = DriverManager.getConnection("jdbc:default:connection:");

        int blkTableNumDims = getBlkTableMdNumDims(connection, blkTableName);

        // ensure the lhv column exists
        confirmLhvColumn(connection, blkTableName);

        PreparedStatement insBlocksStm = getBlockInsertionPreparedStatement(connection, blkTableName, srid, blkTableNumDims);
        PreparedStatement insUnBlockedAttrsStm = getUnBlockedAttrsInsertionPreparedStatement(connection, inputTableName, unBlockedTableName, blkTableName, srid);

        HilbertSelectResultSet selectResult = new HilbertSelectResultSet(connection, inputTableName, ndims);
        selectResult.setFetchSize(fetchSize);

        BLOB tmpBlob = null;
        BufferedOutputStream tmpBlobOs = null;
        DataOutputStream tmpLob = null;

        // prevLHV is the d of the previous point; blockFirstLHV is the d of the current block's
        // first point.
        long prevLHV = 0L;
        long currLHV;
        long blockFirstLHV = 0L;

        MBR mbr = new MBR();
        BlockRecord record = new BlockRecord(ndims);

        try {
            while (selectResult.next()) {

                currLHV = selectResult.getD();

                // close the block when it is full or when the hilbert value jumps far ahead
                if (record.ptId == fetchSize || (record.ptId > 10 && currLHV - blockFirstLHV > 4 * (prevLHV - blockFirstLHV))) {

                    // finalize block
                    finalizeBlock(connection,
                            insBlocksStm, insUnBlockedAttrsStm,
                            prevLHV,
                            tmpBlob, tmpBlobOs, tmpLob,
                            mbr,
                            objId,
                            record.blkId,
                            record.ptId,
                            blkTableNumDims);

                    // finalizeBlock has already reset the MBR, so the point read next starts the
                    // new block's box.
                    record.blkId++;
                    record.ptId = 0;
                }

                // read the input record
                record.read(selectResult);

                // update the MBR with the record's coords
                mbr.update(record);

                // start a new block: create new blob and stream
                if (record.ptId == 0) {
                    tmpBlob = BLOB.createTemporary(connection, true, BLOB.DURATION_CALL);
                    tmpBlobOs = new BufferedOutputStream(tmpBlob.setBinaryStream(1L), 32 * fetchSize);
                    tmpLob = new DataOutputStream(tmpBlobOs);
                    blockFirstLHV = currLHV;
                }

                // write to output stream
                record.write(tmpLob);
                record.ptId++;

                prevLHV = currLHV;
            }

        } catch (Exception e) {
            System.out.println("Hilbert blocking exception");
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        if (record.ptId > 0) {
            // finalize block
            finalizeBlock(connection, insBlocksStm, insUnBlockedAttrsStm, Long.MAX_VALUE,
                    tmpBlob, tmpBlobOs, tmpLob,
                    mbr,
                    objId,
                    record.blkId,
                    record.ptId,
                    blkTableNumDims);
        }

        connection.commit();

        insBlocksStm.close();
        if (insUnBlockedAttrsStm != null) {
            insUnBlockedAttrsStm.close();
        }

        selectResult.close();
    }

    /**
     * Closing the buffered stream flushes the remaining bytes into the BLOB, which must happen
     * before the insert reads it. The temporary BLOB is freed after the insert. A commit happens
     * only when blkId is a multiple of 10 (blocks 10, 20, ...); the caller commits the rest at the
     * end.
     */
    private static void finalizeBlock(Connection connection,
            PreparedStatement insBlocksStm, PreparedStatement insUnBlockedAttrsStm,
            long lhv,
            BLOB tmpBlob, BufferedOutputStream tmpBlobOs, DataOutputStream tmpLob,
            MBR mbr,
            long objId,
            long blkId,
            long numpoints,
            int numDims) throws SQLException, IOException {

        // finalize the lob stream and insert the block
        tmpBlobOs.close();
        writeBlock(insBlocksStm, insUnBlockedAttrsStm, objId, blkId, mbr, numpoints, tmpBlob, lhv, numDims);

        // release the temporary blob
        tmpBlob.freeTemporary();
        if (blkId % 10 == 0) {
            connection.commit();
        }

        // reset the MBR
        mbr.reset();
    }

    /**
     * Binds one block row. Extent values with magnitude below 1e-100 are stored as 0. numRecs
     * fills both num_points and num_unsorted_points. The bind positions depend on numDims, as in
     * getBlockInsertionPreparedStatement.
     */
    private static void writeBlock(PreparedStatement insBlocksStm, PreparedStatement insUnBlockedAttrsStm,
            long objId,
            long blkId,
            MBR mbr,
            long numRecs,
            BLOB lob,
            long lhv,
            int numDims
    ) throws SQLException {

        insBlocksStm.setLong(1, objId);
        insBlocksStm.setLong(2, blkId);

        if (numDims == 2) {
            // 2D extent: min x, min y, max x, max y
            insBlocksStm.setDouble(3, Math.abs(mbr.coords[0]) < 1e-100 ? 0 : mbr.coords[0]);
            insBlocksStm.setDouble(4, Math.abs(mbr.coords[1]) < 1e-100 ? 0 : mbr.coords[1]);

            insBlocksStm.setDouble(5, Math.abs(mbr.coords[3]) < 1e-100 ? 0 : mbr.coords[3]);
            insBlocksStm.setDouble(6, Math.abs(mbr.coords[4]) < 1e-100 ? 0 : mbr.coords[4]);

            insBlocksStm.setLong(7, numRecs);
            insBlocksStm.setLong(8, numRecs);

            insBlocksStm.setBlob(9, lob);
            insBlocksStm.setLong(10, lhv);

        } else {
            // 3D extent: min x, min y, min z, max x, max y, max z
            insBlocksStm.setDouble(3, Math.abs(mbr.coords[0]) < 1e-100 ? 0 : mbr.coords[0]);
            insBlocksStm.setDouble(4, Math.abs(mbr.coords[1]) < 1e-100 ? 0 : mbr.coords[1]);
            insBlocksStm.setDouble(5, Math.abs(mbr.coords[2]) < 1e-100 ? 0 : mbr.coords[2]);

            insBlocksStm.setDouble(6, Math.abs(mbr.coords[3]) < 1e-100 ? 0 : mbr.coords[3]);
            insBlocksStm.setDouble(7, Math.abs(mbr.coords[4]) < 1e-100 ? 0 : mbr.coords[4]);
            insBlocksStm.setDouble(8, Math.abs(mbr.coords[5]) < 1e-100 ? 0 : mbr.coords[5]);

            insBlocksStm.setLong(9, numRecs);
            insBlocksStm.setLong(10, numRecs);

            insBlocksStm.setBlob(11, lob);
            insBlocksStm.setLong(12, lhv);
        }

        insBlocksStm.executeUpdate();
    }
}
