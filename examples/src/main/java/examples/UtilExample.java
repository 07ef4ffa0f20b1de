package examples;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.AdapterShapefileJGeom;
import oracle.spatial.util.DBFReaderJGeom;
import oracle.spatial.util.Hilbert;

/**
 * Reads shapefile layers, each given as its path without extension (.shp, .shx, .dbf and an
 * optional .cpg): prints the layer's charset and fields, then each record's values and geometry.
 * Then maps a few points of a 16 x 16 grid to their Hilbert index and back.
 */
public class UtilExample {
    public static void main(String[] args) throws Exception {
        AdapterShapefileJGeom adapter = new AdapterShapefileJGeom();
        for (String layer : args) {
            byte[] shp = Files.readAllBytes(Paths.get(layer + ".shp"));
            // .shx: a 100-byte header, then each record's offset and content length in 16-bit
            // words, big-endian.
            ByteBuffer shx = ByteBuffer.wrap(Files.readAllBytes(Paths.get(layer + ".shx")));
            try (DBFReaderJGeom dbf = new DBFReaderJGeom(layer + ".dbf")) {
                System.out.println(layer + ": charset " + dbf.getCharset() + ", fields "
                        + Arrays.toString(dbf.getFieldNames()) + ", types "
                        + new String(dbf.getFieldTypes(), StandardCharsets.US_ASCII));
                for (int i = 0; i < dbf.numRecords(); i++) {
                    int offset = shx.getInt(100 + 8 * i) * 2 + 8;
                    int length = shx.getInt(104 + 8 * i) * 2;
                    JGeometry g = adapter.importGeometry(Arrays.copyOfRange(shp, offset, offset + length), 4);
                    byte[] record = dbf.getRecord(i);
                    String[] values = new String[dbf.numFields()];
                    for (int f = 0; f < values.length; f++) {
                        values[f] = dbf.getFieldData(f, record);
                    }
                    System.out.println("  " + Arrays.toString(values) + " " + g);
                }
            }
        }
        for (long[] p : new long[][] {{0, 0}, {3, 2}, {7, 12}, {15, 0}}) {
            long d = Hilbert.hilbert_xy2d(16, p[0], p[1]);
            System.out.println("hilbert " + Arrays.toString(p) + " -> " + d + " -> "
                    + Arrays.toString(Hilbert.hilbert_d2xy(16, d)));
        }
    }
}
