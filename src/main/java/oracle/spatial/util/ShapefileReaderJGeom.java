package oracle.spatial.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

/**
 * Turns shapefile shape records into JGeometry objects.
 */
public class ShapefileReaderJGeom {

    /** Reverses the order of len bytes at off, in place. */
    public static void swapBytes(byte[] buf, int off, int len) {
        for (int i = off, j = off + len - 1; i < j; i++, j--) {
            byte b = buf[i];
            buf[i] = buf[j];
            buf[j] = b;
        }
    }

    /**
     * Converts one shape: the content of a .shp record (the shape type, then its little-endian
     * data, without the 8-byte record header). A point gives gtype x001, a multipoint x005, a
     * polyline x002 (x006 with several parts) and a polygon x003 (x007 with several exterior
     * rings). Shapefile exterior rings run clockwise and holes counterclockwise; here each exterior
     * ring is reversed to counterclockwise and followed by the holes that lie in it, reversed to
     * clockwise. A hole that lies in no exterior ring becomes an exterior ring as it is.
     *
     * @param dim how many ordinates to keep of each point: x and y, then z if the shape has it,
     *            then the measure if the shape has it; a measure kept makes the geometry measured
     * @return the geometry, without SRID, or null for a null shape
     */
    public static JGeometry getGeometry(byte[] shape, int dim) {
        ByteBuffer bb = ByteBuffer.wrap(shape).order(ByteOrder.LITTLE_ENDIAN);
        int shapeType = bb.getInt(0);
        if (shapeType == 0) {
            return null;
        }
        int kind = shapeType % 10;
        if (shapeType > 28 || (kind != 1 && kind != 3 && kind != 5 && kind != 8)) {
            throw new IllegalArgumentException("Unsupported shape type " + shapeType);
        }
        boolean hasZ = shapeType > 10 && shapeType < 20;
        boolean hasM = shapeType > 10;

        // Where the points, their count and the parts start
        int n = 1, xyAt = 4;
        int[] parts = {0};
        if (kind == 8) {
            n = bb.getInt(36);
            xyAt = 40;
        } else if (kind != 1) {
            parts = new int[bb.getInt(36)];
            n = bb.getInt(40);
            for (int i = 0; i < parts.length; i++) {
                parts[i] = bb.getInt(44 + 4 * i);
            }
            xyAt = 44 + 4 * parts.length;
        }
        // Z values, then measures, each after a 16-byte range except for a single point.
        int range = kind == 1 ? 0 : 16;
        int zAt = xyAt + 16 * n + range;
        int mAt = hasZ ? zAt + 8 * n + range : zAt;
        boolean keepZ = hasZ && dim >= 3;
        // A measure is optional after the Z values.
        boolean keepM = hasM && dim >= (keepZ ? 4 : 3) && mAt + 8 * n <= shape.length;
        int dims = 2 + (keepZ ? 1 : 0) + (keepM ? 1 : 0);

        List<double[]> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double[] p = new double[dims];
            p[0] = bb.getDouble(xyAt + 16 * i);
            p[1] = bb.getDouble(xyAt + 16 * i + 8);
            if (keepZ) {
                p[2] = bb.getDouble(zAt + 8 * i);
            }
            if (keepM) {
                p[dims - 1] = bb.getDouble(mAt + 8 * i);
            }
            points.add(p);
        }
        int gtype = dims * 1000 + (keepM ? dims * 100 : 0);

        if (kind == 1 && !keepM) {
            return new JGeometry(gtype + 1, 0, points.get(0), null, null);
        }
        List<Integer> elemInfo = new ArrayList<>();
        List<double[]> ordered = new ArrayList<>();
        int sdoType;
        if (kind == 1 || kind == 8) {
            sdoType = kind == 1 ? 1 : 5;
            addElement(elemInfo, 1, 1, n);
            ordered = points;
        } else if (kind == 3) {
            sdoType = parts.length == 1 ? 2 : 6;
            for (int k = 0; k < parts.length; k++) {
                addElement(elemInfo, 1 + parts[k] * dims, 2, 1);
            }
            ordered = points;
        } else {
            List<List<double[]>> exteriors = new ArrayList<>();
            List<List<double[]>> holes = new ArrayList<>();
            for (int k = 0; k < parts.length; k++) {
                List<double[]> ring = points.subList(parts[k], k + 1 < parts.length ? parts[k + 1] : n);
                (area(ring) < 0 ? exteriors : holes).add(ring);
            }
            List<List<List<double[]>>> polygons = new ArrayList<>();
            for (List<double[]> ring : exteriors) {
                polygons.add(new ArrayList<>(List.of(reversed(ring))));
            }
            for (List<double[]> hole : holes) {
                List<List<double[]>> polygon = null;
                for (int e = 0; e < exteriors.size() && polygon == null; e++) {
                    if (contains(exteriors.get(e), hole.get(0))) {
                        polygon = polygons.get(e);
                    }
                }
                if (polygon == null) {
                    polygons.add(new ArrayList<>(List.of(hole)));
                } else {
                    polygon.add(reversed(hole));
                }
            }
            sdoType = polygons.size() == 1 ? 3 : 7;
            for (List<List<double[]>> polygon : polygons) {
                for (int r = 0; r < polygon.size(); r++) {
                    addElement(elemInfo, 1 + ordered.size() * dims, r == 0 ? 1003 : 2003, 1);
                    ordered.addAll(polygon.get(r));
                }
            }
        }
        double[] ordinates = new double[ordered.size() * dims];
        for (int i = 0; i < ordered.size(); i++) {
            System.arraycopy(ordered.get(i), 0, ordinates, i * dims, dims);
        }
        return new JGeometry(gtype + sdoType, 0, null,
                elemInfo.stream().mapToInt(Integer::intValue).toArray(), ordinates);
    }

    private static void addElement(List<Integer> elemInfo, int offset, int etype, int interpretation) {
        elemInfo.add(offset);
        elemInfo.add(etype);
        elemInfo.add(interpretation);
    }

    private static List<double[]> reversed(List<double[]> ring) {
        List<double[]> r = new ArrayList<>(ring);
        Collections.reverse(r);
        return r;
    }

    /** Twice the signed area in x and y: positive for a counterclockwise ring. */
    private static double area(List<double[]> ring) {
        double a = 0;
        for (int i = 0; i + 1 < ring.size(); i++) {
            a += ring.get(i)[0] * ring.get(i + 1)[1] - ring.get(i + 1)[0] * ring.get(i)[1];
        }
        return a;
    }

    /** Whether a point lies inside a closed ring, by the crossings of a ray towards +x. */
    private static boolean contains(List<double[]> ring, double[] p) {
        boolean in = false;
        for (int i = 0; i + 1 < ring.size(); i++) {
            double[] a = ring.get(i), b = ring.get(i + 1);
            if ((a[1] > p[1]) != (b[1] > p[1])
                    && p[0] < a[0] + (p[1] - a[1]) * (b[0] - a[0]) / (b[1] - a[1])) {
                in = !in;
            }
        }
        return in;
    }
}
