package oracle.spatial.dep3prt.sdojson;

/**
 * A rectangular ring kept as two opposite corners.
 */
public class Rectangle extends Line {
    Rectangle(DirectpositionArray extremecorners) {
        super(CurveInterpolation.LINE, extremecorners);
    }

    public DirectpositionArray extremecorners() {
        return getDatapoints();
    }

    @Override
    public boolean hasCompactDescription() {
        return true;
    }
}
