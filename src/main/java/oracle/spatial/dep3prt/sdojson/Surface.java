package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface made of polygons, as a whole geometry or as a face of a solid.
 */
public class Surface extends GeomObject {
    final List<Polygon> polygons = new ArrayList<>();

    public Iterable<Polygon> polygons() {
        return polygons;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.SURFACE;
    }
}
