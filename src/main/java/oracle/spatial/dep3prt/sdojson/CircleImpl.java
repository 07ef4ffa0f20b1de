package oracle.spatial.dep3prt.sdojson;

/**
 * A circle kept as three points on it, in the first two ordinates of each.
 */
public class CircleImpl extends Line implements Circle {
    CircleImpl(DirectpositionArray threePoints) {
        super(CurveInterpolation.CIRCULAR, threePoints);
    }

    /** False: this circle was given by points on it, and center and radius are derived. */
    public boolean specifiedCenterRadius() {
        return false;
    }

    @Override
    public Directposition center() {
        double[] a = getDatapoints().get(0).ordinates();
        double[] b = getDatapoints().get(1).ordinates();
        double[] c = getDatapoints().get(2).ordinates();
        double d = 2 * (a[0] * (b[1] - c[1]) + b[0] * (c[1] - a[1]) + c[0] * (a[1] - b[1]));
        double a2 = a[0] * a[0] + a[1] * a[1], b2 = b[0] * b[0] + b[1] * b[1], c2 = c[0] * c[0] + c[1] * c[1];
        return new Directposition(new double[] {
                (a2 * (b[1] - c[1]) + b2 * (c[1] - a[1]) + c2 * (a[1] - b[1])) / d,
                (a2 * (c[0] - b[0]) + b2 * (a[0] - c[0]) + c2 * (b[0] - a[0])) / d});
    }

    @Override
    public double radius() {
        double[] m = center().ordinates();
        double[] a = getDatapoints().get(0).ordinates();
        return Math.hypot(a[0] - m[0], a[1] - m[1]);
    }

    @Override
    public Segment segment(int i) {
        if (i != 0) {
            throw new IndexOutOfBoundsException("A circle has one segment, not " + (i + 1));
        }
        return this;
    }

    @Override
    public boolean hasCompactDescription() {
        return true;
    }
}
