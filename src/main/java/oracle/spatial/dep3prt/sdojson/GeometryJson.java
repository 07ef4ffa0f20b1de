/*
 * Converts a JGeometry to a JSON string in one call and keeps no state between calls. The parse
 * fills the builder first. The serializers registered on a provider then decide how model nodes
 * and coordinates are written, and the output goes to an in-memory writer.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;
import java.io.StringWriter;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.jsonproc.JsonGenerator;
import oracle.spatial.util.jsonproc.SerializerProvider;
import oracle.spatial.util.jsonproc.ser.StdSerializer;

/**
 * JGeometry to JSON: JGeometryParser walks the geometry into a GeomBuilder, and GeometrySerializer
 * writes the model it built.
 */
public class GeometryJson {
    private GeometryJson() {
    }

    public static String toJson(JGeometry jgeom) throws IOException {
        GeomBuilder builder = new GeomBuilder(jgeom);
        JGeometryParser.parseGeometry(jgeom, builder);

        SerializerProvider provider = new SerializerProvider();
        provider.addSerializer(Geometry.class, new GeometrySerializer());
        // A coordinate is an array of its ordinates.
        provider.addSerializer(Directposition.class, new StdSerializer<Directposition>(Directposition.class) {
            @Override
            public void serialize(Directposition value, JsonGenerator jgen, SerializerProvider p) throws IOException {
                jgen.writeObject(value.ordinates());
            }
        });
        StringWriter out = new StringWriter();
        // The generator is closed before the text is read from the writer.
        try (JsonGenerator jgen = new JsonGenerator(out, provider)) {
            jgen.writeObject(builder.getGeometry());
        }
        return out.toString();
    }
}
