package oracle.spatial.dep3prt.sdojson;

/**
 * The base of the model classes. GeomBuilder gives every node of one geometry the same rsidRef and
 * the dimensions of the JGeometry it came from.
 */
public abstract class GeomObject implements Geometry {
    RsidRef rsidRef;
    int coordinateDimension;
    int spatialDimension;

    @Override
    public Rsid getRsid() {
        return rsidRef == null ? null : rsidRef.getRsid();
    }

    @Override
    public int coordinateDimension() {
        return coordinateDimension;
    }

    @Override
    public int spatialDimension() {
        return spatialDimension;
    }

    @Override
    public boolean hasCompactDescription() {
        return false;
    }
}
