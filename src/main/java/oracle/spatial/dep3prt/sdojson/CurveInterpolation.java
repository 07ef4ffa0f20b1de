package oracle.spatial.dep3prt.sdojson;

/**
 * How a line runs between its points.
 */
public enum CurveInterpolation {
    LINE,
    CIRCULAR,
    GEODESIC,
    NURBS
}
