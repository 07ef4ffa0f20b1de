// Stand-in for the spatial library's JGeometry (oracle.spatial.geometry): a geometry held as its
// type code, SRID, optional point, element info triplets and ordinates, with the members that the
// geometry-to-JSON parser and the shapefile reader call.
package oracle.spatial.geometry;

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
