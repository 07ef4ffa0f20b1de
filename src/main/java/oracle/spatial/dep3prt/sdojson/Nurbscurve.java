/*
 * Holds a NURBS curve as GeomBuilder's nurbs method cuts it from a flat ordinate array, and serves
 * it both by index and as a Segment.
 */
package oracle.spatial.dep3prt.sdojson;

/**
 * A NURBS curve: its degree, its weighted control points (the ordinates, then the weight) and its
 * knots.
 */
public class Nurbscurve extends GeomObject implements Segment {
    private final int degree;
    private final DirectpositionArray controlpoints;
    private final double[] knots;

    Nurbscurve(int degree, DirectpositionArray controlpoints, double[] knots) {
        this.degree = degree;
        this.controlpoints = controlpoints;
        this.knots = knots;
    }

    public int degree() {
        return degree;
    }

    public int numControlpoints() {
        return controlpoints.size();
    }

    public Directposition controlpoint(int i) {
        return controlpoints.get(i);
    }

    public int numKnots() {
        return knots.length;
    }

    public double knot(int i) {
        return knots[i];
    }

    /**
     * The control points stand in for the data points, so a Segment reader gets points with one
     * value more than a Line's, with the weight last.
     */
    @Override
    public DirectpositionArray datapoints() {
        return controlpoints;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.SPLINECURVE;
    }
}
