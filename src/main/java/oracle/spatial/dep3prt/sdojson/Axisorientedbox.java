package oracle.spatial.dep3prt.sdojson;

/**
 * The surface of a box whose faces are parallel to the axes, kept as two opposite corners.
 */
public class Axisorientedbox extends Surface {
    private final DirectpositionArray extremecorners;

    Axisorientedbox(DirectpositionArray extremecorners) {
        this.extremecorners = extremecorners;
    }

    public DirectpositionArray extremecorners() {
        return extremecorners;
    }

    @Override
    public boolean hasCompactDescription() {
        return true;
    }
}
