package examples;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.spatial.util.jsonp.JsonParser;
import oracle.spatial.util.jsonp.JsonParser.Event;

/**
 * Example for the JSON pull parser (oracle.spatial.util.jsonp): prints the events of each JSON file
 * given, one a line and indented by depth: starts and ends of objects and arrays, field names, and
 * values with their types. A malformed file ends with the parser's error, which names its line and
 * column.
 *
 * <pre>java -cp target/server.jar examples.JsonExample file.json ...</pre>
 */
public class JsonExample {

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            System.out.println("# " + file);
            try (Reader in = Files.newBufferedReader(Paths.get(file)); JsonParser p = new JsonParser(in)) {
                String indent = "";
                while (p.hasNext()) {
                    Event e = p.next();
                    if (e == Event.END_OBJECT || e == Event.END_ARRAY) {
                        indent = indent.substring(2);
                    }
                    System.out.println(indent + e + value(p, e));
                    if (e == Event.START_OBJECT || e == Event.START_ARRAY) {
                        indent += "  ";
                    }
                }
            }
            catch (JsonParser.JsonParsingException | JsonParser.JsonException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }

    /** The name or value that the event carries; the event names the value's type. */
    private static String value(JsonParser p, Event e) throws JsonParser.JsonParsingException {
        switch (e) {
        case KEY_NAME:
            return " " + p.getString();
        case VALUE_STRING:
            return " \"" + p.getString() + "\"";
        case VALUE_NUMBER:
            return p.isIntegralNumber() ? " " + p.getBigDecimal() + " (integral)" : " " + p.getDouble();
        default:
            return "";
        }
    }
}
