/*
 * Writes a Geometry as a JSON object through a JsonGenerator. serialize hands off to
 * serializeGeom, which may write reference-system and dimension header fields, then one field
 * named after the geometry's type and shape, whose value comes from a per-shape helper. Nested
 * parts such as segments, polygons, collection members, control points and knots go back through
 * jgen.writeObject, so their JSON depends on whatever the generator resolves for those types. Each
 * helper opens and closes its own object or array, so calls stay balanced inside serializeGeom's
 * outer start and end object pair.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;

import oracle.spatial.util.jsonproc.JsonGenerator;
import oracle.spatial.util.jsonproc.JsonProcessingException;
import oracle.spatial.util.jsonproc.SerializerProvider;
import oracle.spatial.util.jsonproc.ser.StdSerializer;

public class GeometrySerializer extends StdSerializer<Geometry> {
    public GeometrySerializer() {
        // Passes a null handled type on to the superclass constructor.
        this(null);
    }

    public GeometrySerializer(Class<Geometry> t) {        
        super(t);
    }

    @Override
    public void serialize(Geometry value, JsonGenerator jgen,
            SerializerProvider provider) throws IOException,
            JsonProcessingException {
        // Always asks for the header fields, though serializeGeom still writes them only for a
        // root geometry.
        serializeGeom(true, value, jgen);
    }
    
    public void serializeGeom(boolean writeRsid, Geometry value, JsonGenerator jgen) throws IOException, JsonProcessingException {
        RsidRef rsidRef = null;
        Rsid rsid = null;

        // Only a GeomObject supplies an rsidRef; for any other geometry rsidRef stays null, so the
        // header block below is skipped and the rsid read here goes unused.
        if (value instanceof GeomObject) {
            rsidRef = ((GeomObject) value).rsidRef;
            rsid = rsidRef.getRsid();
        } else {
            rsid = value.getRsid();
        }
                
        jgen.writeStartObject();

        // The identity test limits the header to the root geometry of its reference, so nested
        // parts reached through the same reference do not repeat it.
        if (writeRsid && rsidRef != null && rsidRef.getRootGeometry() == value) {
            if (rsid != null) {
                Integer srid = rsid.srid();
                String rsidStr = rsid.jsonRsid();
                // The rsid string is written only when it is non-empty and differs from the
                // decimal text of the srid; for example srid 4326 with rsid "4326" gives only
                // "srid":4326, while rsid "4326x" gives both fields.
                if (rsidStr!=null && !rsidStr.equals("") && !(srid!=null && rsidStr.equals(""+srid))) {
                    jgen.writeObjectField("rsid", rsidStr);
                }
                if (srid!=null) {
                    jgen.writeObjectField("srid", srid);
                }
            }

            // Dimensions are written only when they tell something: coordinate 3 and spatial 2
            // writes both fields, both 3 writes only spatialdimension 3, and both 2 writes
            // neither.
            if (value.coordinateDimension() != value.spatialDimension()) {
                jgen.writeObjectField("coordinatedimension", value.coordinateDimension());
                jgen.writeObjectField("spatialdimension", value.spatialDimension());
            } else if (value.spatialDimension() != 2) {
                jgen.writeObjectField("spatialdimension", value.spatialDimension());
            }
        }

        // A compact description makes a LINE serialize as a rectangle or circle and a surface as a
        // box, instead of by its points.
        boolean hasCompactDescription = value.hasCompactDescription();
        
        switch (value.getType()) {
        case POINT:
            jgen.writeFieldName("point");
            serializePoint((Point) value, jgen);
            break;
        case MULTIPOINT:
            // Multipoints are written wrapped in a geometry collection.
            jgen.writeFieldName("geometrycollection");
            jgen.writeStartObject();
            jgen.writeFieldName("geometries");
            jgen.writeStartArray();
            jgen.writeStartObject();
            jgen.writeFieldName("multipoint");
            serializeMultipoint((Multipoint) value, jgen);
            jgen.writeEndObject();
            jgen.writeEndArray();
            jgen.writeEndObject();
            break;
        case CURVE:
            jgen.writeFieldName("compoundcurve");
            serializeCompoundCurve((Curve) value, jgen);
            break;
        case LINE:
        	// Compact lines skip the interpolation switch entirely, so their datapoints are never
        	// written as a line or arc.
        	if (hasCompactDescription) {
        		if (value instanceof Rectangle) {
        			jgen.writeFieldName("rectangle");
        			serializeRectangle((Rectangle)value, jgen);
        		} else if (value instanceof Circle) {
        			jgen.writeFieldName("circle");
        			serializeCircle((Circle)value, jgen);
        		}
        		break;
        	}
            Line line = (Line) value;
            // Only straight and circular interpolations are valid here, and the two cases differ
            // only in the field name; NURBS curves are handled under SPLINECURVE instead.
            switch (line.getInterpolation()) {
            case LINE:
                jgen.writeFieldName("line");
                serializeLine(line, jgen);
                break;
            case CIRCULAR:
                jgen.writeFieldName("circulararc");
                serializeCirculararc(line, jgen);
                break;
            case GEODESIC:
            case NURBS:
                throw new IllegalArgumentException("Internal error, interpolation " + line.getInterpolation() + " unexpected");
            }
            break;
        case SPLINECURVE:
            jgen.writeFieldName("nurbscurve");
            serializeNurbs((Nurbscurve) value, jgen);
            break;
        case POLYGON:
            jgen.writeFieldName("polygon");
            serializePolygon((Polygon) value, jgen);
            break;
        case SURFACE:
            serializeSurfaceName((Surface) value, jgen);
            break;
        case SOLID:
            jgen.writeFieldName("solid");
            serializeSolid((Solid) value, jgen);
            break;
        case MULTISOLID:
            jgen.writeFieldName("compositesolid");
            serializeMultisolid((Multisolid) value, jgen);
            break;
        case COLLECTION:
            jgen.writeFieldName("geometrycollection");
            serializeCollection((Collection) value, jgen);
            break;
        case EMPTY:
            // An empty geometry becomes an empty "collection" array rather than a
            // geometrycollection object.
            jgen.writeObjectField("collection", new Geometry[]{});
            break;
        default:
            // Any other type, such as RHUMB, SPLINESURFACE or SPLINESOLID, ends serialization with
            // an exception after the outer object was opened.
            throw new IllegalStateException("Unknown GeometryType in GeometrySerializer: " + value.getType());
        }

        jgen.writeEndObject();
    }
    
    public void serializePoint(Point point, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        // The optimized flag and orientation are optional and are written only when non-null;
        // directposition is always written.
        if (point.isOptimized()!=null) {
            jgen.writeObjectField("optimized", point.isOptimized());
        }
        jgen.writeObjectField("directposition", point.directposition());
        if (point.orientation()!=null) {
            jgen.writeObjectField("orientation", point.orientation());
        }
        jgen.writeEndObject();
    }
    
    public void serializeMultipoint(Multipoint multipoint, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeObjectField("datapoints", multipoint.datapoints());
        jgen.writeEndObject();
    }

    public void serializeCompoundCurve(Curve curve, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartArray();
        // The value is a bare array of segments, each written by the generator's own handling of
        // Segment.
        for (Segment segment : curve.segments()) {
            jgen.writeObject(segment);
        }
        jgen.writeEndArray();
    }

    public void serializeSolid(Solid solid, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeArrayFieldStart("surfaces");
        for (Surface surface : solid.surfaces()) {
            jgen.writeStartObject();
            // Each surface gets its own enclosing object because serializeSurfaceName writes a
            // field name, which is only legal inside an open object.
            serializeSurfaceName(surface, jgen);
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
        jgen.writeEndObject();
    }

    public void serializeMultisolid(Multisolid multisolid, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeArrayFieldStart("solids");
        for (Solid solid : multisolid.solids()) {
            jgen.writeStartObject();
            jgen.writeFieldName("solid");
            // The solid field name is written here because serializeSolid writes only the value.
            serializeSolid(solid, jgen);
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
        jgen.writeEndObject();
    }

    /**
     * Writes both the field name and its value, so the caller must already have an object open.
     */
    public void serializeSurfaceName(Surface surface, JsonGenerator jgen) throws IOException, JsonProcessingException {
    	if (surface.hasCompactDescription()) {
    		if (surface instanceof Axisorientedbox) {
    			Axisorientedbox box = (Axisorientedbox)surface;
                jgen.writeFieldName("box");
                jgen.writeStartObject();
                jgen.writeObjectField("datapoints", box.extremecorners());
                jgen.writeEndObject();
                return;
    		} else {
    			// A compact surface that is not a box fails here when assertions are enabled;
    			// otherwise it falls through to the full polygon form.
    			assert false: "Unrecognized compact description for Surface " + surface.getClass();
    		}
    	}
        jgen.writeFieldName("surface");
        jgen.writeStartObject();
        jgen.writeArrayFieldStart("polygons");
        for (Polygon polygon : surface.polygons()) {
            jgen.writeObject(polygon);
        }
        jgen.writeEndArray();
        jgen.writeEndObject();
    }
    
    public void serializeLine(Line line, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeObjectField("datapoints", line.getDatapoints());
        jgen.writeEndObject();
    }

    /**
     * Produces the same output as serializeLine; a circular arc is told apart only by the
     * "circulararc" field name its caller writes.
     */
    public void serializeCirculararc(Line line, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeObjectField("datapoints", line.getDatapoints());
        jgen.writeEndObject();
    }

    public void serializeRectangle(Rectangle rectangle, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeObjectField("datapoints", rectangle.extremecorners());
        jgen.writeEndObject();
    }

    public void serializeCircle(Circle circle, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        // Center and radius are written only when the circle is a CircleImpl created from them;
        // otherwise the first three datapoints of segment 0, which fix a circle, are written
        // instead.
        if (circle instanceof CircleImpl && ((CircleImpl)circle).specifiedCenterRadius()) {
            jgen.writeObjectField("center", circle.center());
            jgen.writeObjectField("radius", circle.radius());
        } else {
            DirectpositionArray points = circle.segment(0).datapoints();
            Directposition[] threePoints = new Directposition[]{
                    points.get(0), points.get(1), points.get(2)};
            jgen.writeObjectField("datapoints", new DirectpositionArray(threePoints, false));
        }
        jgen.writeEndObject();        
    }
    
    public void serializePolygon(Polygon polygon, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeFieldName("boundary");
        jgen.writeStartArray();
        // Boundary rings are written in index order, from 0 to boundaryCount minus one.
        for (int i = 0; i < polygon.boundaryCount(); i++) {
            jgen.writeObject(polygon.boundary(i));
        }
        jgen.writeEndArray();
        jgen.writeEndObject();
    }
    
    /**
     * Members are written in index order, each through the generator, so a nested geometry can be
     * serialized in turn.
     */
    public void serializeCollection(Collection collection, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeFieldName("geometries");
        jgen.writeStartArray();
        for (int i = 0; i < collection.geometryCount(); i++) {
            jgen.writeObject(collection.getGeometry(i));
        }
        jgen.writeEndArray();
        jgen.writeEndObject();
    }

    public void serializeNurbs(Nurbscurve nurbs, JsonGenerator jgen) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        
        jgen.writeFieldName("degree");
        // The degree is written as a plain number, while control points and knots below go through
        // writeObject one at a time.
        jgen.writeNumber(nurbs.degree());
        
        jgen.writeFieldName("controlpoints");
        jgen.writeStartArray();
        for (int i = 0; i < nurbs.numControlpoints(); i++) {
            jgen.writeObject(nurbs.controlpoint(i));
        }
        jgen.writeEndArray();
        
        jgen.writeFieldName("knots");
        jgen.writeStartArray();
        for (int i = 0; i < nurbs.numKnots(); i++) {
            jgen.writeObject(nurbs.knot(i));
        }
        jgen.writeEndArray();
        
        jgen.writeEndObject();        
    }
}
