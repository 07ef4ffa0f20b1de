/*
 * Turns the parser's stream of callbacks into a tree of model nodes, with a few open containers as
 * shared state. The open polygon takes rings, the segment list takes the pieces of a compound
 * curve, and the open surface, solid and multisolid take what ends inside them. Each Begin call
 * must come before the calls that add to what it opens, and each End call moves the finished node
 * into its parent or into the top-level list. Every node passes through init, so all nodes share
 * one RsidRef and the dimensions of the source JGeometry.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

/**
 * Builds the geometry model from JGeometryParser's callbacks. Elements reported at top level are
 * collected; after finish, getGeometry gives the only one, or a Collection of them when there are
 * none or several, or when the JGeometry is a collection.
 */
public class GeomBuilder implements JGeometryParser.GeomParser {
    /**
     * Shared by every node, and given the root geometry by finish.
     */
    private final RsidRef rsidRef;
    private final int coordinateDimension;
    private final int spatialDimension;
    private final boolean isCollection;

    private final List<Geometry> geometries = new ArrayList<>();
    /** The open polygon, or the open polygon of a surface. */
    private Polygon polygon;
    private List<Segment> segments = new ArrayList<>();
    private Surface surface;
    private Solid solid;
    private Multisolid multisolid;
    private Geometry result;

    public GeomBuilder(JGeometry jgeom) {
        // An SRID of 0 is kept as no reference system, so getRsid on each node returns null.
        rsidRef = new RsidRef(jgeom.getSRID() == 0 ? null : new Rsid(jgeom.getSRID()));
        coordinateDimension = jgeom.getDimensions();
        // When the LRM dimension is non-zero, one ordinate is a measure: 3 ordinates per
        // coordinate then give a spatial dimension of 2.
        spatialDimension = jgeom.getLRMDimension() == 0 ? coordinateDimension : coordinateDimension - 1;
        // Makes finish wrap the elements in a Collection even when there is only one.
        isCollection = jgeom.getType() == 4;
    }

    /** The model, once finish has been called. */
    public Geometry getGeometry() {
        // Null until finish has run.
        return result;
    }

    /**
     * Every node created in this class goes through here; a node made without it would have no
     * reference system and both dimensions at zero.
     */
    private <T extends GeomObject> T init(T g) {
        g.rsidRef = rsidRef;
        g.coordinateDimension = coordinateDimension;
        g.spatialDimension = spatialDimension;
        return g;
    }

    /**
     * iStart and iEnd index the first ordinates of the first and last coordinates: with iStart 0,
     * iEnd 4 and dims 2, the line has 3 points.
     */
    private Line lineOf(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims) {
        return init(new Line(interp, DirectpositionArray.of(ordinates, iStart, iEnd, dims)));
    }

    /**
     * With dims 2, 4 control points from iStart 0 have a stride of 3, so the last one starts at 9,
     * and DirectpositionArray.of gives (9 - 0) / 3 + 1 = 4 points of 3 values each, with the
     * weight last.
     */
    private Nurbscurve nurbs(int degree, int numControlPoints, int numKnots, double[] ordinates, int iStart, int iEnd, int dims) {
        // The control points run from iStart with dims + 1 values each; the knots start at iEnd.
        return init(new Nurbscurve(degree,
                DirectpositionArray.of(ordinates, iStart, iStart + (numControlPoints - 1) * (dims + 1), dims + 1),
                Arrays.copyOfRange(ordinates, iEnd, iEnd + numKnots)));
    }

    private CircleImpl circleOf(double[] a, double[] b, double[] c) {
        return init(new CircleImpl(new DirectpositionArray(new Directposition[] {
                new Directposition(a), new Directposition(b), new Directposition(c)}, false)));
    }

    private Curve curveFromSegments() {
        Curve curve = init(new Curve(segments));
        // The curve keeps this list itself, so a fresh one is started; reusing it would let later
        // segments join the finished curve.
        segments = new ArrayList<>();
        return curve;
    }

    @Override
    public void point(double[] point, double[] orientation, Boolean oriented) {
        // A null oriented marks the point as optimized, and a null orientation leaves the point
        // without one.
        geometries.add(init(new Point(new Directposition(point),
                orientation == null ? null : new Directposition(orientation),
                oriented == null ? Boolean.TRUE : null)));
    }

    @Override
    public void multipoint(double[] ordinates, int i, int j, int dim) {
        geometries.add(init(new Multipoint(DirectpositionArray.of(ordinates, i, j, dim))));
    }

    @Override
    public void circle(double[] first, double[] second, double[] third) {
        geometries.add(circleOf(first, second, third));
    }

    @Override
    public void circleRing(double[] first, double[] second, double[] third) {
        // Needs polygonBegin first, because polygon is null outside an open polygon.
        polygon.boundaries.add(circleOf(first, second, third));
    }

    @Override
    public void polygonBegin() {
        polygon = init(new Polygon());
    }

    @Override
    public void ring(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims, boolean isInterior) {
        polygon.boundaries.add(lineOf(interp, ordinates, iStart, iEnd, dims));
    }

    @Override
    public void polygonEnd() {
        // Only polygons begun by polygonBegin reach the top level here; the polygons of a surface
        // go through surfacePolygonEnd.
        geometries.add(polygon);
        polygon = null;
    }

    @Override
    public void line(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims) {
        geometries.add(lineOf(interp, ordinates, iStart, iEnd, dims));
    }

    @Override
    public void nurbLine(int degree, int numControlPoints, int numKnots, double[] ordinates, int iStart, int iEnd, int dims) {
        geometries.add(nurbs(degree, numControlPoints, numKnots, ordinates, iStart, iEnd, dims));
    }

    @Override
    public void addSegment(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims) {
        segments.add(lineOf(interp, ordinates, iStart, iEnd, dims));
    }

    @Override
    public void addNurbSegment(int degree, int numControlPoints, int numKnots, double[] ordinates, int iStart, int iEnd, int dims) {
        segments.add(nurbs(degree, numControlPoints, numKnots, ordinates, iStart, iEnd, dims));
    }

    @Override
    public void ringFromSegments(boolean isInterior) {
        // Takes the segments added since the last curve was made.
        polygon.boundaries.add(curveFromSegments());
    }

    @Override
    public void lineFromSegments() {
        geometries.add(curveFromSegments());
    }

    @Override
    public void multisolidBegin() {
        multisolid = init(new Multisolid());
    }

    @Override
    public void solidBegin() {
        solid = init(new Solid());
    }

    @Override
    public void surfaceRing(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims, boolean isInterior) {
        polygon.boundaries.add(lineOf(interp, ordinates, iStart, iEnd, dims));
    }

    @Override
    public void surfaceRingRectangle(double[] ordinates, int iStart, int iEnd, int dims, boolean isInterior) {
        polygon.boundaries.add(init(new Rectangle(DirectpositionArray.of(ordinates, iStart, iEnd, dims))));
    }

    @Override
    public void surfaceBegin() {
        surface = init(new Surface());
    }

    @Override
    public void surfacePolygonBegin() {
        polygon = init(new Polygon());
    }

    @Override
    public void surfacePolygonEnd() {
        // The polygon joins the open surface, so surfaceBegin or surfaceAxisorientedbox must have
        // run first.
        surface.polygons.add(polygon);
        polygon = null;
    }

    @Override
    public void surfaceEnd() {
        // A surface inside an open solid becomes one of its faces; otherwise it is a whole
        // geometry.
        if (solid != null) {
            solid.surfaces.add(surface);
        } else {
            geometries.add(surface);
        }
        surface = null;
    }

    @Override
    public void surfaceAxisorientedbox(double[] ordinates, int iStart, int iEnd, int dim) {
        // The box takes the place of the open surface, so surfaceEnd files it like any other
        // surface.
        surface = init(new Axisorientedbox(DirectpositionArray.of(ordinates, iStart, iEnd, dim)));
    }

    @Override
    public void solidEnd() {
        // A solid inside an open multisolid joins it; otherwise it goes to the top-level list.
        if (multisolid != null) {
            multisolid.solids.add(solid);
        } else {
            geometries.add(solid);
        }
        solid = null;
    }

    @Override
    public void multisolidEnd() {
        geometries.add(multisolid);
        multisolid = null;
    }

    @Override
    public void finish() {
        // With one Line and no collection flag, the Line itself is the result. With no elements
        // the result is an empty Collection; with two elements, or with one in a collection, it is
        // a Collection of them.
        result = geometries.size() == 1 && !isCollection ? geometries.get(0) : init(new Collection(geometries));
        // Lets every node reach the outermost geometry through the RsidRef it shares.
        rsidRef.setRootGeometry(result);
    }
}
