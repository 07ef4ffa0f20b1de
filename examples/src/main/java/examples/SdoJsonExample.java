package examples;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.spatial.dep3prt.sdojson.GeometryJson;
import oracle.spatial.geometry.JGeometry;

/**
 * Prints the JSON of each geometry in a text file, one a line:
 * gtype; srid; point; element info; ordinates (comma-separated numbers, an empty field for null).
 * A line that cannot be read or converted is printed as rejected, with the reason.
 */
public class SdoJsonExample {
    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                String[] f = line.split(";", -1);
                double[] point = numbers(f[2]);
                double[] elemInfo = numbers(f[3]);
                JGeometry g = new JGeometry(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), point,
                        elemInfo == null ? null : Arrays.stream(elemInfo).mapToInt(d -> (int) d).toArray(), numbers(f[4]));
                System.out.println(GeometryJson.toJson(g));
            } catch (Exception e) {
                System.out.println("rejected: " + line + ": " + e);
            }
        }
    }

    private static double[] numbers(String s) {
        return s.isBlank() ? null : Arrays.stream(s.split(",")).mapToDouble(x -> Double.parseDouble(x.trim())).toArray();
    }
}
