/*
 * Holds the solids gathered between multisolidBegin and multisolidEnd; GeomBuilder's solidEnd
 * appends to the package-private list.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.List;

public class Multisolid extends GeomObject {
    final List<Solid> solids = new ArrayList<>();

    public Iterable<Solid> solids() {
        return solids;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.MULTISOLID;
    }
}
