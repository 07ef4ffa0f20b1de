package examples;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.util.Hilbert;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.XMLValidator2;
import oracle.sql.CLOB;

/**
 * Example for oracle.spatial.util's code that runs inside the database (over
 * jdbc:default:connection:), with the database stand-in doing the database's part. It makes a point
 * table from a file of points (x y z a line; the points after a blank line go to a second table)
 * and a block table with its geometry metadata, blocks the points in Hilbert order (which adds the
 * block table's LHV column), adds the second table's points to the blocks, and prints each block:
 * its extent, read through JDBCAdapter, and its points. Then it registers an XML schema, stores XML
 * documents and validates each against the schema.
 *
 * <pre>java -cp target/server.jar examples.UtilDatabaseExample points.txt schema.xsd doc.xml ...</pre>
 */
public class UtilDatabaseExample {

    /** The side of the grid on which the Hilbert index of a point's x and y is taken. */
    static final int GRID = 8;

    public static void main(String[] args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:default:connection:"); Statement s = c.createStatement()) {
            s.execute("create table PC_IN (val_d1 number, val_d2 number, val_d3 number, d number, rid number)");
            s.execute("create table PC_ADD (val_d1 number, val_d2 number, val_d3 number, d number, rid number)");
            s.execute("create table PC_BLK (obj_id number, blk_id number primary key, blk_extent sdo_geometry, blk_domain varchar2(1),"
                    + " pcblk_min_res number, pcblk_max_res number, num_points number, num_unsorted_points number,"
                    + " pt_sort_dim number, points blob)");
            s.execute("insert into user_sdo_geom_metadata values ('PC_BLK', 'BLK_EXTENT', sdo_dim_array("
                    + "sdo_dim_element('X', 0, " + GRID + ", 1), sdo_dim_element('Y', 0, " + GRID + ", 1),"
                    + " sdo_dim_element('Z', 0, 10, 1)), null)");
            String table = "PC_IN";
            int rid = 0;
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                if (line.isBlank()) {
                    table = "PC_ADD";
                } else if (!line.startsWith("#")) {
                    String[] xyz = line.trim().split("\\s+");
                    try (PreparedStatement ins = c.prepareStatement("insert into " + table + " values (?, ?, ?, ?, ?)")) {
                        for (int i = 0; i < 3; i++) {
                            ins.setDouble(i + 1, Double.parseDouble(xyz[i]));
                        }
                        ins.setLong(4, Hilbert.hilbert_xy2d(GRID, (long) Double.parseDouble(xyz[0]), (long) Double.parseDouble(xyz[1])));
                        ins.setInt(5, rid++);
                        ins.executeUpdate();
                    }
                }
            }

            Hilbert.generateBlocksFromInputTable(1, 0, "PC_IN", "PC_BLK", 4, 1, 3, null);
            System.out.println("# blocks of PC_IN");
            printBlocks(s);
            Hilbert.addToBlocksFromInputTable(1, "PC_ADD", "PC_BLK", 4);
            System.out.println("# blocks after adding PC_ADD");
            printBlocks(s);

            String url = "http://example.com/" + Path.of(args[1]).getFileName();
            try (CallableStatement register = c.prepareCall("begin dbms_xmlschema.registerSchema(?, ?); end;")) {
                register.setString(1, url);
                register.setString(2, Files.readString(Path.of(args[1])));
                register.execute();
            }
            s.execute("create table XML_DOCS (name varchar2(100), doc clob)");
            for (int i = 2; i < args.length; i++) {
                try (PreparedStatement ins = c.prepareStatement("insert into XML_DOCS values (?, ?)")) {
                    ins.setString(1, args[i]);
                    ins.setString(2, Files.readString(Path.of(args[i])));
                    ins.executeUpdate();
                }
            }
            System.out.println("# documents validated against " + url);
            XMLValidator2 validator = new XMLValidator2(c);
            try (ResultSet rs = s.executeQuery("select name, doc from XML_DOCS")) {
                while (rs.next()) {
                    boolean valid = validator.isSchemaValid(new CLOB(rs.getClob(2)), url) == 1;
                    System.out.println(rs.getString(1) + ": " + (valid ? "valid" : "invalid; " + validator.getErrors().trim()));
                }
            }
        }
    }

    /** Each block: id, number of points, lhv, extent, then its points as x,y,z (block:point). */
    private static void printBlocks(Statement s) throws Exception {
        try (ResultSet rs = s.executeQuery("select blk_id, num_points, lhv, blk_extent, points from PC_BLK order by blk_id")) {
            while (rs.next()) {
                System.out.println("block " + rs.getLong(1) + ": " + rs.getLong(2) + " points, lhv " + rs.getLong(3)
                        + ", extent " + JDBCAdapter.getJGeometry(rs.getObject(4)));
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getBytes(5)));
                while (in.available() > 0) {
                    System.out.println("  " + in.readDouble() + "," + in.readDouble() + "," + in.readDouble()
                            + " (" + in.readInt() + ":" + in.readInt() + ")");
                }
            }
        }
    }
}
