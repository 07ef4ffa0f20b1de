/*
 * Builds shapefile record bytes and dBASE table files by hand, then checks what the readers make
 * of them. Shape records go through AdapterShapefileJGeom.importGeometry or
 * ShapefileReaderJGeom.getGeometry, and the resulting JGeometry is compared field by field. DBF
 * files written to a temporary folder are opened with DBFReaderJGeom to check field metadata,
 * values, deleted records, the header size and how the charset is chosen.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.spatial.geometry.JGeometry;

/** Shapefile shapes to JGeometry, and DBF tables with their charset. */
class ShapefileDbfTest {

    /** A shape record's content: type, then box, parts and points as the type has them. */
    private static byte[] shape(int type, int[] parts, double[] xy, double[] z, double[] m) {
        // xy holds x, y pairs, so n is the point count.
        int n = xy.length / 2;
        // The buffer is zero-filled and little-endian, as record content is; the shape type goes
        // at offset 0, and the bounding box at 4-35 stays zero.
        ByteBuffer b = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
        // A multipoint skips the box and puts its point count at 36, so its points start at 40.
        if (parts == null && n > 1) {
            b.position(36);
            b.putInt(n);
        } else if (parts != null) {
            // A polyline or polygon puts its part count at 36 and its point count at 40, then the
            // index of each part's first point.
            b.position(36);
            b.putInt(parts.length).putInt(n);
            Arrays.stream(parts).forEach(b::putInt);
        }
        // Multipoints and shapes with parts put a 16-byte min/max range before their Z and M
        // arrays; a lone point has bare z and m right after x, y, so it gets 0.
        int range = n > 1 || parts != null ? 16 : 0;
        Arrays.stream(xy).forEach(b::putDouble);
        // Z comes before M; a null array skips its range as well as its values.
        for (double[] values : new double[][] {z, m}) {
            if (values != null) {
                b.position(b.position() + range);
                Arrays.stream(values).forEach(b::putDouble);
            }
        }
        // Keeps only the bytes written, e.g. 20 for a plain point (4 for the type plus two
        // doubles).
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * The gtype is rebuilt from the parts, e.g. 4401 = 4 dimensions, measure in dimension 4, type
     * 1; giving no ordinates means a null ordinate array is expected.
     */
    private static void assertGeometry(JGeometry g, int gtype, double[] point, int[] elemInfo, double... ordinates) {
        assertEquals(gtype, g.getDimensions() * 1000 + g.getLRMDimension() * 100 + g.getType(), g.toString());
        assertArrayEquals(point, g.getPoint());
        assertArrayEquals(elemInfo, g.getElemInfo());
        assertArrayEquals(ordinates.length == 0 ? null : ordinates, g.getOrdinatesArray());
    }

    @Test
    void pointsAndMultipoints() {
        AdapterShapefileJGeom adapter = new AdapterShapefileJGeom();
        // The second argument is the number of dimensions wanted; a plain point lands in the SDO
        // point with no element info or ordinates.
        assertGeometry(adapter.importGeometry(shape(1, null, new double[] {1, 2}, null, null), 2),
                2001, new double[] {1, 2}, null);
        // PointZ: z kept from dim 3, the measure from dim 4; a measure goes into the ordinates.
        byte[] pointZ = shape(11, null, new double[] {1, 2}, new double[] {3}, new double[] {9});
        assertGeometry(adapter.importGeometry(pointZ, 2), 2001, new double[] {1, 2}, null);
        assertGeometry(adapter.importGeometry(pointZ, 3), 3001, new double[] {1, 2, 3}, null);
        assertGeometry(adapter.importGeometry(pointZ, 4), 4401, null, new int[] {1, 1, 1}, 1, 2, 3, 9);
        // A PointM has only x, y and m, so asking for 4 dimensions still gives 3301 with the
        // measure in dimension 3.
        assertGeometry(adapter.importGeometry(shape(21, null, new double[] {1, 2}, null, new double[] {9}), 4),
                3301, null, new int[] {1, 1, 1}, 1, 2, 9);
        // MultiPointZ with 3 dimensions: one element of two points (1, 1, 2), ordinates
        // interleaved x, y, z per point.
        assertGeometry(adapter.importGeometry(shape(18, null, new double[] {0, 0, 1, 1}, new double[] {5, 6}, null), 3),
                3005, null, new int[] {1, 1, 2}, 0, 0, 5, 1, 1, 6);
        // Four zero bytes read as shape type 0, the null shape, which gives null rather than an
        // error.
        assertNull(adapter.importGeometry(new byte[4], 2));
        assertNull(adapter.importGeometry(null, 2));
        // an unsupported shape type and an input that is no byte array: the adapter's own error
        for (Object bad : new Object[] {shape(31, null, new double[] {0, 0}, null, null), "text"}) {
            // assertThrowsExactly fails if a subclass of RuntimeException is thrown instead.
            assertEquals("Invalid Geometry", assertThrowsExactly(RuntimeException.class, () -> adapter.importGeometry(bad, 2)).getMessage());
        }
    }

    @Test
    void polylines() {
        // One part gives a plain line string, element info 1, 2, 1.
        assertGeometry(ShapefileReaderJGeom.getGeometry(shape(3, new int[] {0}, new double[] {0, 0, 1, 1}, null, null), 2),
                2002, null, new int[] {1, 2, 1}, 0, 0, 1, 1);
        // PolyLineM with 3 dimensions gives 3306 with the measure in dimension 3; the second part
        // starts at ordinate 7, since its first part's 2 points take 3 ordinates each (1 + 2 * 3).
        assertGeometry(ShapefileReaderJGeom.getGeometry(
                shape(23, new int[] {0, 2}, new double[] {0, 0, 1, 1, 5, 5, 6, 6}, null, new double[] {0, 1, 2, 3}), 3),
                3306, null, new int[] {1, 2, 1, 7, 2, 1}, 0, 0, 0, 1, 1, 1, 5, 5, 2, 6, 6, 3);
    }

    @Test
    void polygonsGetCounterclockwiseExteriorsEachFollowedByItsHoles() {
        // A hole (counterclockwise), then two clockwise exteriors; the hole lies in the second.
        double[] xy = {
            21, 4, 22, 6, 21, 6, 21, 4,
            0, 0, 0, 1, 1, 0, 0, 0,
            20, 0, 20, 10, 30, 10, 20, 0};
        // Exteriors come first in input order, reversed to counterclockwise, and the hole follows
        // the exterior it lies in, reversed to clockwise; each ring has 4 points, so offsets step
        // by 8 (1, 9, 17), and two exteriors make it 2007.
        assertGeometry(ShapefileReaderJGeom.getGeometry(shape(5, new int[] {0, 4, 8}, xy, null, null), 2),
                2007, null, new int[] {1, 1003, 1, 9, 1003, 1, 17, 2003, 1},
                0, 0, 1, 0, 0, 1, 0, 0,
                20, 0, 30, 10, 20, 10, 20, 0,
                21, 4, 21, 6, 22, 6, 21, 4);
        // A counterclockwise ring that lies in no exterior is an exterior as it is.
        assertGeometry(ShapefileReaderJGeom.getGeometry(shape(5, new int[] {0}, Arrays.copyOf(xy, 8), null, null), 2),
                2003, null, new int[] {1, 1003, 1}, Arrays.copyOf(xy, 8));
    }

    /** A table of NAME C(10), COUNT N(4), SIZE N(6,2) with one record and one deleted record. */
    private static String table(Path dir, String name, int languageDriver, String cpg, byte[] text) throws Exception {
        // 32 header bytes, three 32-byte field descriptors, the 0x0D terminator, two 21-byte
        // records (flag + 10 + 4 + 6) and the 0x1A end byte: 172 in all.
        ByteBuffer b = ByteBuffer.allocate(32 + 96 + 1 + 2 * 21 + 1).order(ByteOrder.LITTLE_ENDIAN);
        // Version 3, three date bytes, record count 2, header size 129 (32 + 96 + 1) and record
        // size 21.
        b.put((byte) 3).put(new byte[] {125, 1, 1}).putInt(2).putShort((short) 129).putShort((short) 21);
        // The language driver id sits at byte 29; an absolute put leaves the position alone, so it
        // is moved to 32 for the descriptors.
        b.put(29, (byte) languageDriver).position(32);
        Object[][] fields = {{"NAME", 'C', 10, 0}, {"COUNT", 'N', 4, 0}, {"SIZE", 'N', 6, 2}};
        for (Object[] f : fields) {
            // Each descriptor: name zero-padded to 11 bytes, type letter, 4 unused bytes, length,
            // decimal count and 14 unused bytes.
            b.put(Arrays.copyOf(((String) f[0]).getBytes(StandardCharsets.US_ASCII), 11)).put((byte) (char) f[1])
                    .putInt(0).put((byte) (int) f[2]).put((byte) (int) f[3]).put(new byte[14]);
        }
        // A space flag marks a live record; NAME is cut or zero-padded to 10 bytes, then COUNT
        // fills 4 bytes and SIZE 6.
        b.put((byte) 0x0D).put((byte) ' ').put(Arrays.copyOf(text, 10)).put("   7  1.25".getBytes(StandardCharsets.US_ASCII));
        // A '*' flag marks the second record as deleted.
        b.put((byte) '*').put(" gone        1  0.00".getBytes(StandardCharsets.US_ASCII)).put((byte) 0x1A);
        Files.write(dir.resolve(name + ".dbf"), b.array());
        if (cpg != null) {
            // The .cpg text ends with a newline, so the reader has to trim it.
            Files.writeString(dir.resolve(name + ".cpg"), cpg + "\n");
        }
        // The path comes back without an extension; one test appends .dbf and another passes it
        // bare.
        return dir.resolve(name).toString();
    }

    @Test
    void readsFieldsAndRecords(@TempDir Path dir) throws Exception {
        try (DBFReaderJGeom dbf = new DBFReaderJGeom(table(dir, "t", 0x57, null, "Stream".getBytes(StandardCharsets.US_ASCII)) + ".dbf")) {
            assertEquals(2, dbf.numRecords());
            // Field names come back in lower case.
            assertArrayEquals(new String[] {"name", "count", "size"}, dbf.getFieldNames());
            // COUNT, numeric with no decimals, is reported as 'I', while SIZE with 2 decimals
            // stays 'N'.
            assertEquals("CIN", new String(dbf.getFieldTypes(), StandardCharsets.US_ASCII));
            assertEquals(6, dbf.getFieldLength(2));
            byte[] record = dbf.getRecord(0);
            // Values are trimmed, and NAME's zero padding is dropped: "   7" gives "7".
            assertEquals("Stream|7|1.25", dbf.getFieldData(0, record) + "|" + dbf.getFieldData(1, record) + "|" + dbf.getFieldData(2, record));
            // The deleted record still counts in numRecords but reads as null.
            assertNull(dbf.getRecord(1));
        }
    }

    @Test
    void columnValuesArePaddedOrCutToTheColumnLength() {
        DBFReaderJGeom.CharacterColumn column = new DBFReaderJGeom.CharacterColumn("name".getBytes(StandardCharsets.US_ASCII), 4);
        column.addValue("ab".getBytes(StandardCharsets.US_ASCII));
        column.addValue("abcdef".getBytes(StandardCharsets.US_ASCII));
        // "ab" is padded with spaces to the column length 4, and "abcdef" is cut to "abcd".
        assertEquals("ab  |abcd", new String(column.getValue(0), StandardCharsets.US_ASCII) + "|" + new String(column.getValue(1), StandardCharsets.US_ASCII));
    }

    @Test
    void recordsStartAtTheHeaderSize(@TempDir Path dir) throws Exception {
        // A 0x00 after the 0x0D terminator, counted in the header size (bytes 8-9).
        Path file = Path.of(table(dir, "pad", 0x57, null, "Stream".getBytes(StandardCharsets.US_ASCII)) + ".dbf");
        byte[] b = Files.readAllBytes(file);
        // Copies the 129 header bytes, inserts one zero byte, copies the rest, then rewrites the
        // header size at bytes 8-9 as 130.
        ByteBuffer padded = ByteBuffer.allocate(b.length + 1).order(ByteOrder.LITTLE_ENDIAN)
                .put(b, 0, 129).put((byte) 0).put(b, 129, b.length - 129).putShort(8, (short) 130);
        Files.write(file, padded.array());
        try (DBFReaderJGeom dbf = new DBFReaderJGeom(file.toString())) {
            assertEquals("Stream|7", dbf.getFieldData(0, dbf.getRecord(0)) + "|" + dbf.getFieldData(1, dbf.getRecord(0)));
        }
    }

    @Test
    void charsetFromConstructorThenCpgThenHeader(@TempDir Path dir) throws Exception {
        // In ISO-8859-1 the ü is one byte, which other charsets decode differently, so the final
        // check shows which charset the reader decoded with.
        byte[] zurich = "Zürich".getBytes(StandardCharsets.ISO_8859_1);
        String[][] cases = {
            // language driver id, .cpg text, constructor charset, expected charset
            {"87", null, null, "windows-1252"},
            {"87", "UTF-8", null, "UTF-8"},
            {"87", "ANSI 1251", null, "windows-1251"},
            {"87", "UTF-8", "windows-1251", "windows-1251"},
            {"0", null, null, "ISO-8859-1"},
            {"201", "no such page", null, "windows-1251"}};
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            String name = table(dir, "t" + i, Integer.parseInt(c[0]), c[1], zurich);
            // A null charset makes the reader choose one from the .cpg file or the header.
            try (DBFReaderJGeom dbf = new DBFReaderJGeom(name, c[2] == null ? null : Charset.forName(c[2]))) {
                Charset expected = Charset.forName(c[3]);
                assertEquals(expected, dbf.getCharset(), Arrays.toString(c));
                assertEquals(new String(zurich, expected), dbf.getFieldData(0, dbf.getRecord(0)));
            }
        }
    }
}
