package oracle.spatial.dep3prt.sdojson;

import java.util.List;

/**
 * The elements of a collection or multi-geometry; with none, the empty geometry.
 */
public class Collection extends GeomObject {
    private final List<Geometry> geometries;

    Collection(List<Geometry> geometries) {
        this.geometries = geometries;
    }

    public int geometryCount() {
        return geometries.size();
    }

    public Geometry getGeometry(int i) {
        return geometries.get(i);
    }

    @Override
    public GeometryType getType() {
        return geometries.isEmpty() ? GeometryType.EMPTY : GeometryType.COLLECTION;
    }
}
