package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon: its exterior ring, then its interior rings. A ring is a Line, Curve, Rectangle or
 * Circle.
 */
public class Polygon extends GeomObject {
    final List<Geometry> boundaries = new ArrayList<>();

    public int boundaryCount() {
        return boundaries.size();
    }

    public Geometry boundary(int i) {
        return boundaries.get(i);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.POLYGON;
    }
}
