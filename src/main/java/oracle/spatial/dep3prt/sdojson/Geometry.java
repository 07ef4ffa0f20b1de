package oracle.spatial.dep3prt.sdojson;

/**
 * A node of the geometry model that GeomBuilder fills from JGeometryParser's callbacks and
 * GeometrySerializer writes.
 */
public interface Geometry {
    Rsid getRsid();
    int coordinateDimension();
    /** The coordinate dimension less the measure, if there is one. */
    int spatialDimension();
    /** True when the geometry is kept in a short form: two corners, or three points of a circle. */
    boolean hasCompactDescription();
    GeometryType getType();
}
