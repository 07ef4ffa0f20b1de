package oracle.spatial.dep3prt.sdojson;

import oracle.spatial.geometry.JGeometry;

/**
 * Walks a JGeometry's elemInfo triplets (offset, etype, interpretation) in order and reports each
 * element as callbacks on a GeomParser.
 */
public class JGeometryParser {
    /**
     * Index ranges passed to these callbacks run from the first ordinate of the first coordinate
     * to the first ordinate of the last coordinate, both inclusive. Begin and end calls come in
     * nested pairs, and finish is the last call on success.
     */
    public interface GeomParser {
        /**
         * The Boolean is null for a point taken from getPoint, true for an oriented point and
         * false for a plain point element.
         */
        void point(double[] point, double[] orientation, Boolean oriented);
        void multipoint(double[] ordinates, int i, int j, int dim);
        void circle(double[] first, double[] second, double[] third);
        void circleRing(double[] first, double[] second, double[] third);
        void polygonBegin();
        
        void ring(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims, boolean isInterior);
        void polygonEnd();
        /**
         * Expands two opposite corners into a closed five-point ring. For example, corners (0,0)
         * and (2,1) give (0,0),(2,0),(2,1),(0,1),(0,0) when exterior and
         * (0,0),(0,1),(2,1),(2,0),(0,0) when interior.
         */
        default void optimizedRectangle(double[] ordinates, int i, int j, int dim, boolean inner) {
            if (dim != 2) {
                throw new IllegalArgumentException("Optimized rectangle must have dim = 2");
            }
            // Exactly two coordinates, so the end index is the start of the second corner.
            assert j == i + dim;
            double lowerLeft[] = new double[dim];
            double upperRight[] = new double[dim];
            for (int d = 0; d < dim; d++){
                lowerLeft[d] = ordinates[i + d];
                upperRight[d] = ordinates[i + d + dim];                            
            }
            double[] nc = new double[dim * 5];
            int ncIx = 0;
            // Create as a closed polygon ring: counterclockwise for an exterior ring, clockwise for an interior one.
            int[] counterclockwiseOrdinateIndexList = {0, 1, 2, 1, 2, 3, 0, 3, 0, 1};
            int[] clockwiseOrdinateIndexList = {0, 1, 0, 3, 2, 3, 2, 1, 0, 1};
            for (int ix : inner ? clockwiseOrdinateIndexList : counterclockwiseOrdinateIndexList) {
                nc[ncIx++] = ordinates[i + ix];
            }
            // An end index of 4*dim is the start of the fifth, closing coordinate, following the
            // inclusive-last-coordinate convention.
            this.ring(CurveInterpolation.LINE, nc, 0, 4 * dim, dim, inner);
        }
        
        void line(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims);
        void nurbLine(int degree, int numControlPoints, int numKnots, double[] ordinates, int iStart, int iEnd, int dims);

        void addSegment(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims);
        void addNurbSegment(int degree, int numControlPoints, int numKnots, double[] ordinates, int iStart, int iEnd, int dims);
        void ringFromSegments(boolean isInterior);
        void lineFromSegments();
            
        void multisolidBegin();
        
        // If there's no multisolid, these occur at top level
        void solidBegin();
        
        void surfaceRing(CurveInterpolation interp, double[] ordinates, int iStart, int iEnd, int dims, boolean isInterior);
        void surfaceRingRectangle(double[] ordinates, int iStart, int iEnd, int dims, boolean isInterior);
        
        void surfaceBegin();
        void surfacePolygonBegin();
        void surfacePolygonEnd();
        void surfaceEnd();
        void surfaceAxisorientedbox(double[] ordinates, int iStart, int iEnd, int dim);
        
        void solidEnd();
        
        void multisolidEnd();
        
        void finish();
    }
    
    public static void parseGeometry(JGeometry jgeom, GeomParser geomBuilder) {
        /*
         * Traverses a JGeometry element by element and reports each element to
         * the GeomParser.
         * 
         * For each element:
         * 
         * dims           - The dimensions of the geometry.
         * etype          - The element type.
         * interpretation - The element interpretation, e.g. whether a line is
         *                  linear, a circular arc or a NURBS curve.
         * ordinates      - The entire ordinate array for the JGeometry.
         * iStart         - The index into the ordinate array of the first ordinate
         *                  of this element.
         * iEnd           - The index into the ordinate array of the first ordinate
         *                  of the last coordinate of this element.
         * 
         * An optimized rectangle is a polygon ring given by exactly two points,
         * the opposite corners, and is expanded into a full ring.
         */
        final int dims = jgeom.getDimensions();
                
        final int[] elemInfo = jgeom.getElemInfo();
        final double[] ordinates = jgeom.getOrdinatesArray();
        // With no elemInfo, only the point from getPoint is reported; if that point is also null,
        // only finish is called.
        if (elemInfo == null) {
            final double[] point = jgeom.getPoint();
            if (point != null) {
                geomBuilder.point(point, null, null);
            }
            geomBuilder.finish();
            return;
        }
        
        if (jgeom.isCircle()) {
            // A circle geometry is reported as a polygon with a single circular ring
            geomBuilder.polygonBegin();
            // A circle geometry is taken from its first three coordinates.
            geomBuilder.circleRing(jgeom.coord(0), jgeom.coord(dims), jgeom.coord(2*dims));
            geomBuilder.polygonEnd();
        } else {
            // Normal element parsing
        
            final int nElems = elemInfo.length / 3;
            int iStart = -1;
            int iEnd = -1;
            boolean inPolygon = false;
            for (int iElem = 0; iElem < nElems; iElem++) {
                int etype = elemInfo[3 * iElem + 1];
                int interpretation = elemInfo[3 * iElem + 2];
                // elemInfo offsets are 1-based; subtracting 1 gives the index into ordinates.
                iStart = elemInfo[3*iElem] - 1;
                // With dims 2 and next offset 7, iEnd is 4, so the coordinate at ordinates 4 and 5
                // is the last one of this element.
                iEnd = iElem + 1 < nElems
                        // One coordinate before the start of the next element
                        ? elemInfo[3*(iElem + 1)] - 1 - dims
                        // The last coordinate of the ordinate array
                        : ordinates.length - dims;
                        
                switch (etype) {
                case 1: // point or multipoint
                    // The following element's interpretation of 0 marks it as the orientation.
                    // That element then reaches the interpretation == 0 branch on the next pass
                    // and is skipped.
                    if (iElem+1 < nElems && elemInfo[3*(iElem + 1) + 2] == 0) {
                        // Oriented point: the following coordinate is the orientation
                        geomBuilder.point(jgeom.coord(iStart), jgeom.coord(iStart + dims), true);
                    } else if (interpretation == 0) {
                        // Do nothing.  This is the orientation of a point already reported.
                    } else if (iStart == iEnd) {
                        geomBuilder.point(jgeom.coord(iStart), null, false);
                    } else {
                        geomBuilder.multipoint(ordinates, iStart, iEnd, dims);
                    }
                    break;
                case 2: // line string, circular arc string or NURBS curve
                    CurveInterpolation interp;
                    switch (interpretation) {
                    case 1:
                        interp = CurveInterpolation.LINE;
                        break;
                    case 2:
                        interp = CurveInterpolation.CIRCULAR;
                        break;
                    case 3:
                        interp = CurveInterpolation.NURBS;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown curve interpolation " + interpretation);
                    }
                    if (interp != CurveInterpolation.NURBS) {
                        geomBuilder.line(interp, ordinates,
                            iStart,
                            // Note for line strings, we just pass along the previous
                            // end ordinate index as the end of this
                            // linestring.  However for B-Splines, we have to arrive
                            // at the end ordinate index based on what's actually in
                            // the structure.
                            iEnd,
                            dims);
                    } else {
                        // A NURBS element's ordinates hold the degree, the control point count,
                        // the control points with dims+1 values each, the knot count and then the
                        // knots. With dims 2, degree 3 and 4 control points, there are 8 knots,
                        // the count sits at iStart+14 and bsplineIEnd = iStart+15, the first knot.
                        // The iEnd computed above is not used here.
                        int degree = exactInt(ordinates[iStart + 0]);
                        int nControlPoints = exactInt(ordinates[iStart + 1]);
                        int nKnots = nControlPoints + degree + 1;
                        int bsplineIStart = iStart + 2;
                        int bsplineIEnd = iStart + 2 + (dims + 1) * nControlPoints + 1;
                        if (exactInt(ordinates[bsplineIEnd - 1]) != nKnots) {
                            throw new IllegalArgumentException("Expected " + nKnots + " knots but NURBS contains " + ordinates[bsplineIEnd-1]);
                        }
                        geomBuilder.nurbLine(degree, nControlPoints, nKnots, ordinates,
                                bsplineIStart,
                                bsplineIEnd,
                                dims);
                    }
                    break;
                case 3: // ring
                case 1003:  // exterior ring
                case 2003:  // interior ring
                    // Consecutive ring elements share one polygon, so polygonBegin is reported
                    // only for the first of them.
                    if (!inPolygon) {
                        geomBuilder.polygonBegin();
                        inPolygon = true;
                    }
                    boolean isInterior = etype == 2003;

                    switch(interpretation) {
                    case 1:
                    case 2:
                        geomBuilder.ring(
                            interpretation == 2 ? CurveInterpolation.CIRCULAR : CurveInterpolation.LINE, 
                            ordinates, iStart, iEnd, dims, isInterior);
                        break;
                    case 3:  // Optimized Rectangle
                        // Only valid with exactly two coordinates
                        if (iEnd != iStart + dims) throw new IllegalArgumentException("Malformed elemInfo: Optimized rectangle must have exactly two coordinates");
                        geomBuilder.optimizedRectangle(ordinates, iStart, iEnd, dims, isInterior);
                        break;
                    case 4:  // Circle through three points
                        geomBuilder.circleRing(jgeom.coord(iStart), jgeom.coord(iStart+dims), jgeom.coord(iStart+2*dims));
                        break;
                    default:
                        throw new IllegalArgumentException("Internal error. Interpretation=" + interpretation);
                    }
                    // If we're not in a polygon we don't care.
                    // If we are in a polygon, we have to decide
                    // whether we end
                    if (inPolygon) {
                        // The polygon stays open only when the next element is an interior ring
                        // (2003 or 2005); otherwise, and after the last element, it is closed.
                        if (iElem + 1 < nElems) {
                            switch (elemInfo[3 * (iElem + 1) + 1]) {
                                case 2003 :
                                case 2005 :
                                    break;
                                default :
                                    geomBuilder.polygonEnd();
                                    inPolygon = false;
                                }
                        } else {
                            geomBuilder.polygonEnd();
                            inPolygon = false;
                        }
                    }
                    break;
                case 4:
                case 5:
                case 1005:
                case 2005:
                    isInterior = etype == 2005;
                    // Etype 4 is a compound line string; 5, 1005 and 2005 are compound rings, and
                    // only 2005 is interior.
                    boolean isRing = etype != 4;
                    if (isRing && !inPolygon) {
                        inPolygon = true;
                        geomBuilder.polygonBegin();
                    }
                    // The interpretation of a compound element is the number of segments that follow
                    int nSegments = interpretation;
                    // The range ends just before the element after the last segment, or at the
                    // last coordinate of the ordinate array.
                    int compoundIEnd = iElem + nSegments + 1 < nElems
                            ? elemInfo[3*(iElem + nSegments + 1)] - 1 - dims
                            : ordinates.length - dims;
                    for (int iSegment = 1; iSegment <= nSegments; iSegment++) {
                        // Segment elements are consumed here, so the outer loop resumes after the
                        // last segment.
                        iElem++;
                        // Now look at the subsequent elements to get actual ordinate array ranges for each segment
                        interpretation = elemInfo[3*iElem + 2];
                        int segmentIStart = elemInfo[3*iElem] - 1;
                        int segmentIEnd;
                        // A non-NURBS segment ends on the coordinate where the next one starts, so
                        // they share that coordinate. A NURBS segment starts with its degree and
                        // count header instead, so the previous segment ends one coordinate
                        // earlier. With dims 2 and next offset 11, the end is 10, or 8 before a
                        // NURBS segment.
                        if (iSegment < nSegments) {
                            // A segment ends where the next one starts, before the header of a NURBS segment
                            if (elemInfo[3*(iElem + 1) + 2] == 3) {
                                segmentIEnd = elemInfo[3*(iElem + 1)] - dims - 1;
                            } else {
                                segmentIEnd = elemInfo[3*(iElem + 1)] - 1;
                            }
                        } else {
                            segmentIEnd = compoundIEnd;
                        }

                        switch (interpretation) {
                        case 1:
                        case 2:
                            geomBuilder.addSegment(interpretation == 2 ? CurveInterpolation.CIRCULAR : CurveInterpolation.LINE, ordinates,
                                    segmentIStart, segmentIEnd, dims);
                            break;
                        case 3:
                            int degree = exactInt(ordinates[segmentIStart + 0]);
                            int nControlPoints = exactInt(ordinates[segmentIStart + 1]);
                            int nKnots = nControlPoints + degree + 1;
                            int bsplineIStart = segmentIStart + 2;
                            int bsplineIEnd = segmentIStart + 2 + (dims + 1) * nControlPoints + 1;
                            if (exactInt(ordinates[bsplineIEnd - 1]) != nKnots) {
                                throw new IllegalArgumentException("Expected " + nKnots + " knots but NURBS contains " + ordinates[bsplineIEnd-1]);
                            }
                            geomBuilder.addNurbSegment(degree, nControlPoints, nKnots, ordinates,
                                    bsplineIStart,
                                    bsplineIEnd,
                                    dims);
                            break;
                        }
                    }
                    if (isRing) {
                        geomBuilder.ringFromSegments(isInterior);
                    } else {
                        geomBuilder.lineFromSegments();
                    }
                    // The same rule for closing the polygon as for simple rings.
                    if (inPolygon) {
                        if (iElem + 1 < nElems) {
                            switch (elemInfo[3 * (iElem + 1) + 1]) {
                                case 2003 :
                                case 2005 :
                                    break;
                                default :
                                    geomBuilder.polygonEnd();
                                    inPolygon = false;
                                }
                        } else {
                            geomBuilder.polygonEnd();
                            inPolygon = false;
                        }
                    }
                    
                    break;
                case 1006: // A surface; the interpretation is the number of polygons that follow.
                    // Less one, as the loop's iElem++ moves to the first element not consumed.
                    iElem = parseSurface(iElem, geomBuilder, elemInfo, ordinates, dims, false) - 1;
                    break;
                case 1008: // A multisolid containing two or more solids OR
                case 1007: // A single solid
                    boolean inMultisolid;
                    int nSolids;
                    // For a multisolid the interpretation is the solid count, and the first 1007
                    // element follows it.
                    if (etype == 1008) {
                        inMultisolid = true;
                        nSolids = interpretation;
                        geomBuilder.multisolidBegin();
                        iElem++;
                    } else {
                        inMultisolid = false;
                        nSolids = 1;
                    }
                    
                    for (int is = 0; is < nSolids; is++) {
                        geomBuilder.solidBegin();
                        if (elemInfo[3*iElem + 1] != 1007) {
                            throw new IllegalArgumentException(
                                    "Malformed multisolid, expecting a 1007 for solid #" + (is + 1) + ", got " + elemInfo[3*iElem + 1]);
                        }
                        isInterior = false;
                        interpretation = elemInfo[3 * iElem + 2];
                        // Interpretation 3 is a box given by one two-coordinate element;
                        // interpretation 1 is followed by 1006/2006 surface elements.
                        if (interpretation == 3) {
                            geomBuilder.surfaceBegin();
                            geomBuilder.surfaceAxisorientedbox(ordinates,
                                    elemInfo[3*iElem] - 1,
                                    iElem + 1 < nElems
                                            ? elemInfo[3*(iElem + 1)] - 1 - dims
                                            : ordinates.length - dims,
                                    dims);
                            geomBuilder.surfaceEnd();
                            geomBuilder.solidEnd();
                            iElem++;
                        } else if (interpretation == 1) {
                            iElem++;
                            iElem = parseSurface(iElem, geomBuilder, elemInfo, ordinates, dims, isInterior);
                            geomBuilder.solidEnd();
                        } else {
                            throw new IllegalArgumentException("Unexpected 1007 interpretation type of " + interpretation);
                        }
                    }
                    
                    if (inMultisolid) {
                        geomBuilder.multisolidEnd();
                    }
                    // Leave iElem pointing at finished solid element
                    iElem--;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown etype " + etype);
                }
            }
        }

        geomBuilder.finish();
    }

    /**
     * The first surface must be 1006, and further surfaces continue while the next etype is 2006.
     * Each surface's interpretation is its polygon count, and 2003 rings after a polygon join it
     * without being counted. Returns the index of the first element not consumed.
     */
    private static int parseSurface(int iElem, GeomParser geomBuilder, int[] elemInfo, double[] ordinates, int dims, boolean isInterior) {
        int expectedNextEtype = 2006;
        int expectedNextInterpretation = 1;
        int compoundInterpretation;
        do {
            if (expectedNextInterpretation == 1) {
                if (elemInfo[3*iElem + 1] != 1006) {
                    throw new IllegalArgumentException("Malformed solid, expected 1006 after 1007, got " + elemInfo[3*iElem + 1]);
                }
                expectedNextInterpretation++;
            } else {
                if (elemInfo[3*iElem + 1] != 2006) {
                    throw new IllegalArgumentException("Malformed solid, expected 2006 after 1007, got " + elemInfo[3*iElem + 1]);
                }
            }
            compoundInterpretation = elemInfo[3*iElem + 2];
            iElem++;
            geomBuilder.surfaceBegin();
            // Also stops at the end of elemInfo, even if fewer polygons than counted were seen.
            for (int is = 0; is < compoundInterpretation && 3*iElem + 2 < elemInfo.length; ) {
                geomBuilder.surfacePolygonBegin();
                int polyIStart = elemInfo[3*iElem] - 1;
                int polyIEnd = iElem + 1 < elemInfo.length / 3
                        ? elemInfo[3*(iElem + 1)] - 1 - dims
                        : ordinates.length - dims;

                // The isInterior parameter is overwritten for each ring from its own etype.
                isInterior = elemInfo[3 * iElem + 1] == 2003;
                switch (elemInfo[3 * iElem + 2]) {
                case 1:
                    geomBuilder.surfaceRing(CurveInterpolation.LINE, ordinates, polyIStart, polyIEnd, dims, isInterior);
                    break;
                case 2:
                    throw new IllegalArgumentException("Interpolation of 2 (CIRCULAR) in solid not allowed");
                case 3:
                    geomBuilder.surfaceRingRectangle(ordinates, polyIStart, polyIEnd, dims, isInterior);
                    break;
                }
                // Move past this ring
                iElem++;
                // Interior rings that follow belong to the same polygon and are not counted
                if (!(3*iElem + 1 < elemInfo.length && elemInfo[3*iElem + 1] == 2003)) {
                    geomBuilder.surfacePolygonEnd();
                    is++;
                }
            }
            geomBuilder.surfaceEnd();
        } while (3*iElem + 1 < elemInfo.length && elemInfo[3*iElem + 1] == expectedNextEtype);
        
        return iElem;
    }
    
    /**
     * Rejects any value the int cast changes: 3.0 gives 3, but 3.5 throws. NaN and values outside
     * the int range also throw.
     */
    private static int exactInt(double d) throws IllegalArgumentException {
        int it = (int) d;
        if (d != it) {
            throw new IllegalArgumentException("expected integer, but found " + d);
        }
        return it;
    }
}
