package oracle.spatial.dep3prt.sdojson;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A sequence of coordinates, written in JSON as an array of coordinate arrays.
 */
public class DirectpositionArray implements Iterable<Directposition> {
    private final Directposition[] positions;

    /**
     * @param copy whether to keep a copy of the array rather than the array itself
     */
    public DirectpositionArray(Directposition[] positions, boolean copy) {
        this.positions = copy ? positions.clone() : positions;
    }

    /** The coordinates from iStart to iEnd, the indexes of their first ordinates, both inclusive. */
    static DirectpositionArray of(double[] ordinates, int iStart, int iEnd, int dims) {
        Directposition[] p = new Directposition[(iEnd - iStart) / dims + 1];
        for (int i = 0; i < p.length; i++) {
            int from = iStart + i * dims;
            p[i] = new Directposition(Arrays.copyOfRange(ordinates, from, from + dims));
        }
        return new DirectpositionArray(p, false);
    }

    public int size() {
        return positions.length;
    }

    public Directposition get(int i) {
        return positions[i];
    }

    @Override
    public Iterator<Directposition> iterator() {
        return Arrays.asList(positions).iterator();
    }
}
