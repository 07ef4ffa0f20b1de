package oracle.spatial.dep3prt.sdojson;

public class Point extends GeomObject {
    private final Directposition directposition;
    private final Directposition orientation;
    private final Boolean optimized;

    /**
     * @param orientation null for a point without orientation
     * @param optimized true for a point kept in the geometry's point field, null otherwise
     */
    Point(Directposition directposition, Directposition orientation, Boolean optimized) {
        this.directposition = directposition;
        this.orientation = orientation;
        this.optimized = optimized;
    }

    public Boolean isOptimized() {
        return optimized;
    }

    public Directposition directposition() {
        return directposition;
    }

    public Directposition orientation() {
        return orientation;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.POINT;
    }
}
