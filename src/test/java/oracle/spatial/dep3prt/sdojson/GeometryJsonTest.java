/*
 * Checks the JSON that GeometryJson.toJson writes for JGeometry objects of each kind: points,
 * lines and curves, polygons with their rings, and 3D surfaces, solids and composite solids. Each
 * case builds a JGeometry from a type code, an element-info array of triplets and a flat ordinate
 * array, then compares the whole output string. Malformed element info must raise
 * IllegalArgumentException instead. The json helper fixes the SRID at 0 and strips ".0", so
 * expected strings use whole numbers.
 */
package oracle.spatial.dep3prt.sdojson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.spatial.geometry.JGeometry;

/** Each element kind of JGeometryParser, through GeomBuilder and GeometrySerializer. */
class GeometryJsonTest {

    /** The JSON of a geometry without SRID, with ".0" dropped from whole numbers. */
    private static String json(int gtype, int[] elemInfo, double... ordinates) throws Exception {
        // The point array is null, so only elemInfo and ordinates describe the geometry, and SRID
        // 0 gives no srid key in any expectation built here.
        return GeometryJson.toJson(new JGeometry(gtype, 0, null, elemInfo, ordinates)).replace(".0", "");
    }

    @Test
    void points() throws Exception {
        // A point held in the point array rather than in ordinates is written with optimized true,
        // and its nonzero SRID appears as the leading srid key.
        assertEquals("{\"srid\":4326,\"point\":{\"optimized\":true,\"directposition\":[1.5,2]}}",
                GeometryJson.toJson(new JGeometry(2001, 4326, new double[] {1.5, 2}, null, null)).replace(".0", ""));
        // Element info {1,1,1, 3,1,0} has a point at ordinates 1 to 2, then an entry from ordinate
        // 3 whose pair (0.6, 0.8) is written as the point's orientation, not as a second point.
        assertEquals("{\"point\":{\"directposition\":[1,1],\"orientation\":[0.6,0.8]}}",
                json(2001, new int[] {1, 1, 1, 3, 1, 0}, 1, 1, 0.6, 0.8));
        // One element with interpretation 2 over all four ordinates becomes a multipoint of two
        // datapoints, inside a geometrycollection.
        assertEquals("{\"geometrycollection\":{\"geometries\":[{\"multipoint\":{\"datapoints\":[[0,0],[1,1]]}}]}}",
                json(2005, new int[] {1, 1, 2}, 0, 0, 1, 1));
        // Two point elements make a collection of points; no element at all, the empty geometry.
        assertEquals("{\"geometrycollection\":{\"geometries\":[{\"point\":{\"directposition\":[0,0]}},{\"point\":{\"directposition\":[1,1]}}]}}",
                json(2005, new int[] {1, 1, 1, 3, 1, 1}, 0, 0, 1, 1));
        // With null element info and no ordinates, the geometry is written as an empty collection
        // array.
        assertEquals("{\"collection\":[]}", json(2004, null));
    }

    @Test
    void lines() throws Exception {
        // A measured line: coordinate dimension 3, spatial dimension 2.
        assertEquals("{\"coordinatedimension\":3,\"spatialdimension\":2,\"line\":{\"datapoints\":[[0,0,0],[1,1,5]]}}",
                json(3302, new int[] {1, 2, 1}, 0, 0, 0, 1, 1, 5));
        // The line element starts at ordinate 1 and the arc element at ordinate 5, so the arc
        // takes the three points (2,2), (3,3), (4,2) from there on.
        assertEquals("{\"geometrycollection\":{\"geometries\":[{\"line\":{\"datapoints\":[[0,0],[1,1]]}},{\"circulararc\":{\"datapoints\":[[2,2],[3,3],[4,2]]}}]}}",
                json(2006, new int[] {1, 2, 1, 5, 2, 2}, 0, 0, 1, 1, 2, 2, 3, 3, 4, 2));
        // The ordinates of the NURBS element hold degree 2 and the control-point count 3, then
        // three weighted points (x, y, w), then knot count 6 and the six knots.
        assertEquals("{\"nurbscurve\":{\"degree\":2,\"controlpoints\":[[0,0,1],[1,1,1],[2,0,1]],\"knots\":[0,0,0,1,1,1]}}",
                json(2002, new int[] {1, 2, 3}, 2, 3, 0, 0, 1, 1, 1, 1, 2, 0, 1, 6, 0, 0, 0, 1, 1, 1));
        // A compound line: a straight segment, then an arc that starts where it ends.
        assertEquals("{\"compoundcurve\":[{\"line\":{\"datapoints\":[[0,0],[2,0]]}},{\"circulararc\":{\"datapoints\":[[2,0],[3,1],[4,0]]}}]}",
                json(2002, new int[] {1, 4, 2, 1, 2, 1, 3, 2, 2}, 0, 0, 2, 0, 3, 1, 4, 0));
        // The same degree-2, three-point curve given with a knot count of 5 and five knots raises
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> json(2002, new int[] {1, 2, 3}, 2, 3, 0, 0, 1, 1, 1, 1, 2, 0, 1, 5, 0, 0, 1, 1, 1));
        // An element type of 9 is not skipped; it raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> json(2002, new int[] {1, 9, 1}, 0, 0, 1, 1));
    }

    @Test
    void polygons() throws Exception {
        // The outer ring at ordinate 1 and the inner ring at ordinate 9 both become line
        // boundaries, and the second ring starts at (2,2), the ninth and tenth ordinates.
        assertEquals("{\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0,0],[10,0],[10,10],[0,0]]}},"
                + "{\"line\":{\"datapoints\":[[2,2],[2,4],[4,4],[2,2]]}}]}}",
                json(2003, new int[] {1, 1003, 1, 9, 2003, 1}, 0, 0, 10, 0, 10, 10, 0, 0, 2, 2, 2, 4, 4, 4, 2, 2));
        // Optimized rectangles: counter-clockwise outside, clockwise as a hole.
        assertEquals("{\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0,0],[8,0],[8,8],[0,8],[0,0]]}},"
                + "{\"line\":{\"datapoints\":[[1,1],[1,2],[2,2],[2,1],[1,1]]}}]}}",
                json(2003, new int[] {1, 1003, 3, 5, 2003, 3}, 0, 0, 8, 8, 1, 1, 2, 2));
        // A rectangle ring given three points (six ordinates) instead of two corners is rejected.
        assertThrows(IllegalArgumentException.class, () -> json(2003, new int[] {1, 1003, 3}, 0, 0, 1, 1, 2, 2));
        // Interpretation 4 gives a circle boundary that keeps the three listed points as its
        // datapoints.
        assertEquals("{\"polygon\":{\"boundary\":[{\"circle\":{\"datapoints\":[[0,0],[2,2],[4,0]]}}]}}",
                json(2003, new int[] {1, 1003, 4}, 0, 0, 2, 2, 4, 0));
        // Two polygons, the second with a compound ring of a line and an arc.
        assertEquals("{\"geometrycollection\":{\"geometries\":[{\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0,0],[1,0],[0,1],[0,0]]}}]}},"
                + "{\"polygon\":{\"boundary\":[{\"compoundcurve\":[{\"line\":{\"datapoints\":[[5,5],[7,5]]}},"
                + "{\"circulararc\":{\"datapoints\":[[7,5],[6,6],[5,5]]}}]}]}}]}}",
                json(2007, new int[] {1, 1003, 1, 9, 1005, 2, 9, 2, 1, 11, 2, 2}, 0, 0, 1, 0, 0, 1, 0, 0, 5, 5, 7, 5, 6, 6, 5, 5));
    }

    @Test
    void surfacesAndSolids() throws Exception {
        // Expected JSON for the ring built from square, reused inside a surface and as the first
        // face of the solid.
        String unitSquare = "{\"polygon\":{\"boundary\":[{\"line\":{\"datapoints\":[[0,0,0],[1,0,0],[1,1,0],[0,0,0]]}}]}}";
        // Twelve ordinates, four 3D points, with the last repeating the first to close the ring.
        double[] square = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0};
        // The element after a surface is kept.
        assertEquals("{\"spatialdimension\":3,\"geometrycollection\":{\"geometries\":[{\"surface\":{\"polygons\":[" + unitSquare + "]}},"
                + "{\"point\":{\"directposition\":[5,5,5]}}]}}",
                json(3004, new int[] {1, 1006, 1, 1, 1003, 1, 13, 1, 1}, 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 5, 5, 5));
        // A solid of a 1006 surface and a 2006 surface whose ring is a rectangle.
        double[] ords = new double[square.length + 6];
        // The solid's ordinates are the twelve of square followed by the corners (0,0,1) and
        // (1,1,1), which start at ordinate 13.
        System.arraycopy(square, 0, ords, 0, square.length);
        System.arraycopy(new double[] {0, 0, 1, 1, 1, 1}, 0, ords, square.length, 6);
        // The 2006 surface at ordinate 13 holds a 1003 ring with interpretation 3, which is
        // written as a rectangle of two datapoints rather than expanded into a ring.
        assertEquals("{\"spatialdimension\":3,\"solid\":{\"surfaces\":[{\"surface\":{\"polygons\":[" + unitSquare + "]}},"
                + "{\"surface\":{\"polygons\":[{\"polygon\":{\"boundary\":[{\"rectangle\":{\"datapoints\":[[0,0,1],[1,1,1]]}}]}}]}}]}}",
                json(3008, new int[] {1, 1007, 1, 1, 1006, 1, 1, 1003, 1, 13, 2006, 1, 13, 1003, 3}, ords));
        // Each 1007 element with interpretation 3 becomes a solid whose single surface is a box
        // given by two opposite corners; the second one starts at ordinate 7, at (2,2,2).
        assertEquals("{\"spatialdimension\":3,\"compositesolid\":{\"solids\":["
                + "{\"solid\":{\"surfaces\":[{\"box\":{\"datapoints\":[[0,0,0],[1,1,1]]}}]}},"
                + "{\"solid\":{\"surfaces\":[{\"box\":{\"datapoints\":[[2,2,2],[3,3,3]]}}]}}]}}",
                json(3009, new int[] {1, 1008, 2, 1, 1007, 3, 7, 1007, 3}, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3));
        // A 1007 solid whose next element is a plain 1003 ring instead of a surface is rejected.
        assertThrows(IllegalArgumentException.class, () -> json(3008, new int[] {1, 1007, 1, 1, 1003, 1}, square));
    }
}
