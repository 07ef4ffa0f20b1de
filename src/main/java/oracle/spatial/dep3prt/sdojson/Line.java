/*
 * A list of points with the interpolation that runs between them. Rectangle and CircleImpl build
 * on it, and since neither overrides getType, both also report LINE.
 */
package oracle.spatial.dep3prt.sdojson;

/**
 * A line string or a string of circular arcs; also a polygon ring.
 */
public class Line extends GeomObject implements Segment {
    private final CurveInterpolation interpolation;
    private final DirectpositionArray datapoints;

    Line(CurveInterpolation interpolation, DirectpositionArray datapoints) {
        this.interpolation = interpolation;
        this.datapoints = datapoints;
    }

    public CurveInterpolation getInterpolation() {
        return interpolation;
    }

    public DirectpositionArray getDatapoints() {
        return datapoints;
    }

    /**
     * Returns the same array as getDatapoints; this form serves the Segment interface.
     */
    @Override
    public DirectpositionArray datapoints() {
        return datapoints;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.LINE;
    }
}
