package oracle.spatial.dep3prt.sdojson;

/**
 * One piece of a compound curve: a Line or a Nurbscurve.
 */
public interface Segment extends Geometry {
    /** The points the segment runs through; for a NURBS curve, its control points. */
    DirectpositionArray datapoints();
}
