/*
 * Several points kept as one coordinate array and reported as MULTIPOINT; GeomBuilder adds it to
 * the top-level elements.
 */
package oracle.spatial.dep3prt.sdojson;

public class Multipoint extends GeomObject {
    private final DirectpositionArray datapoints;

    Multipoint(DirectpositionArray datapoints) {
        this.datapoints = datapoints;
    }

    public DirectpositionArray datapoints() {
        return datapoints;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.MULTIPOINT;
    }
}
