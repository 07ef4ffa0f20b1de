package oracle.spatial.dep3prt.sdojson;

public interface Circle extends Geometry {
    Directposition center();
    double radius();
    /** Segment 0 holds the three points the circle was given by. */
    Segment segment(int i);
}
