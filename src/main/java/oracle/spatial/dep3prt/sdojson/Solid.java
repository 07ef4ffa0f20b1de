/*
 * Holds the faces gathered between solidBegin and solidEnd; GeomBuilder's surfaceEnd appends each
 * surface while a solid is open.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.List;

public class Solid extends GeomObject {
    final List<Surface> surfaces = new ArrayList<>();

    public Iterable<Surface> surfaces() {
        return surfaces;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.SOLID;
    }
}
