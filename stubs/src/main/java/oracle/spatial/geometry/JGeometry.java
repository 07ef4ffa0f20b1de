// Stand-in for the spatial library's JGeometry (oracle.spatial.geometry): a geometry held as its
// type code, SRID, optional point, element info triplets and ordinates, with the members that the
// geometry-to-JSON parser, the shapefile reader and the JDBC adapter call.
package oracle.spatial.geometry;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

public class JGeometry {
    /** The type code: dimensions * 1000 + measure position * 100 + shape type. */
    private final int gtype;
    private final int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    /**
     * @param srid 0 for none
     * @param point the x, y (and z) of a point geometry held without element info, or null
     * @param elemInfo (offset, etype, interpretation) triplets with 1-based offsets, or null
     */
    public JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /**
     * The geometry held in a database geometry value (SDO_GEOMETRY): its attributes are the type
     * code, the SRID, the point (a value of x, y, z), the element info and the ordinates; all but
     * the type code may be null.
     */
    public static JGeometry loadJS(Struct struct) throws SQLException {
        Object[] attributes = struct.getAttributes();
        double[] point = null;
        if (attributes[2] != null) {
            Object[] xyz = ((Struct) attributes[2]).getAttributes();
            point = doubles(xyz[2] == null ? Arrays.copyOf(xyz, 2) : xyz);
        }
        int[] elemInfo = null;
        if (attributes[3] != null) {
            elemInfo = Arrays.stream(doubles((Object[]) ((Array) attributes[3]).getArray())).mapToInt(v -> (int) v).toArray();
        }
        return new JGeometry(((Number) attributes[0]).intValue(),
                attributes[1] == null ? 0 : ((Number) attributes[1]).intValue(), point, elemInfo,
                attributes[4] == null ? null : doubles((Object[]) ((Array) attributes[4]).getArray()));
    }

    private static double[] doubles(Object[] numbers) {
        return Arrays.stream(numbers).mapToDouble(n -> ((Number) n).doubleValue()).toArray();
    }

    /** The shape type: the last two digits of the type code (1 point ... 7 multipolygon). */
    public int getType() {
        return gtype % 100;
    }

    public int getDimensions() {
        return gtype / 1000;
    }

    /** The position (1-based) of the measure among a coordinate's ordinates, or 0 if none. */
    public int getLRMDimension() {
        return gtype / 100 % 10;
    }

    public int getSRID() {
        return srid;
    }

    public double[] getPoint() {
        return point;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /** True for a polygon made of one circle ring given by three points on it. */
    public boolean isCircle() {
        return elemInfo != null && elemInfo.length == 3
                && (elemInfo[1] == 1003 || elemInfo[1] == 2003) && elemInfo[2] == 4;
    }

    /** The coordinate whose first ordinate is at the given index of the ordinate array. */
    public double[] coord(int ordinateIndex) {
        return Arrays.copyOfRange(ordinates, ordinateIndex, ordinateIndex + getDimensions());
    }

    @Override
    public String toString() {
        return "JGeometry(" + gtype + ", " + srid + ", " + Arrays.toString(point) + ", "
                + Arrays.toString(elemInfo) + ", " + Arrays.toString(ordinates) + ")";
    }
}
