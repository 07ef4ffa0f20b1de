package oracle.spatial.dep3prt.sdojson;

import java.util.List;

/**
 * A compound curve: segments joined end to start. Also a polygon ring.
 */
public class Curve extends GeomObject {
    private final List<Segment> segments;

    Curve(List<Segment> segments) {
        this.segments = segments;
    }

    public Iterable<Segment> segments() {
        return segments;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.CURVE;
    }
}
