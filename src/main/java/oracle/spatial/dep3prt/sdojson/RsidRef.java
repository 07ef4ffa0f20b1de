package oracle.spatial.dep3prt.sdojson;

/**
 * The reference system shared by all nodes of one geometry, and the outermost of those nodes.
 */
public class RsidRef {
    private final Rsid rsid;
    private Geometry rootGeometry;

    RsidRef(Rsid rsid) {
        this.rsid = rsid;
    }

    /** Null when the geometry has no SRID. */
    public Rsid getRsid() {
        return rsid;
    }

    public Geometry getRootGeometry() {
        return rootGeometry;
    }

    void setRootGeometry(Geometry rootGeometry) {
        this.rootGeometry = rootGeometry;
    }
}
