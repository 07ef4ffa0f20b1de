/*
 * Drives JsonParser, a pull parser over a Reader: hasNext and next give one event at a time, and
 * getString, getInt, getDouble or isIntegralNumber read the value of the current event. The tests
 * also cover readJSONArray, which returns the rest of an array as text, and the line and column
 * that a JsonParsingException reports.
 */
package oracle.spatial.util.jsonp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.spatial.util.jsonp.JsonParser.Event;

class JsonParserTest {

  @Test
  void readsNestedDocumentEventByEvent() throws Exception {
    String json = "{\"name\": \"a \\\"q\\\" \\u0041\\n\", \"list\": [1, -2.5e1, {\"ok\": true}], \"none\": null}";
    List<String> seen = new ArrayList<>();
    try (JsonParser p = new JsonParser(new StringReader(json))) {
      while (p.hasNext()) {
        Event e = p.next();
        switch (e) {
        case KEY_NAME:
        case VALUE_STRING:
          seen.add(e + "=" + p.getString());
          break;
        case VALUE_NUMBER:
          // isIntegralNumber picks the reader: 1 is read as an int, while -2.5e1 is read as the
          // double -25.0.
          seen.add(e + "=" + (p.isIntegralNumber() ? String.valueOf(p.getInt()) : String.valueOf(p.getDouble())));
          break;
        default:
          seen.add(e.toString());
        }
      }
    }
    assertEquals(List.of("START_OBJECT", "KEY_NAME=name", "VALUE_STRING=a \"q\" A\n",
        "KEY_NAME=list", "START_ARRAY", "VALUE_NUMBER=1", "VALUE_NUMBER=-25.0",
        "START_OBJECT", "KEY_NAME=ok", "VALUE_TRUE", "END_OBJECT", "END_ARRAY",
        "KEY_NAME=none", "VALUE_NULL", "END_OBJECT"), seen);
  }

  @Test
  void topLevelNumberEndsAtTrailingNewline() throws Exception {
    // Nothing follows the number except a newline, so hasNext must become false after it.
    JsonParser p = new JsonParser(new StringReader("42\n"));
    assertTrue(p.hasNext());
    assertEquals(Event.VALUE_NUMBER, p.next());
    assertEquals(42, p.getInt());
    assertFalse(p.hasNext());
  }

  @Test
  void reserializedTextKeepsEscapes() throws Exception {
    JsonParser p = new JsonParser(new StringReader("[\"q\\\"uote\",{\"k\":\"a\\\\b\"}]"));
    assertEquals(Event.START_ARRAY, p.next());
    // Called after START_ARRAY, it still returns the array from its opening bracket, escapes
    // written as in the input.
    assertEquals("[\"q\\\"uote\",{\"k\":\"a\\\\b\"}]", p.readJSONArray());
  }

  @Test
  void reportsSyntaxErrorWithLineAndColumn() throws Exception {
    JsonParser p = new JsonParser(new StringReader("{\n  \"a\": 1,\n  \"b\" 2\n}"));
    assertEquals(Event.START_OBJECT, p.next());
    assertEquals(Event.KEY_NAME, p.next());
    assertEquals(Event.VALUE_NUMBER, p.next());
    // The error shows up only on the next call to next, after the three events before it parsed
    // normally.
    JsonParser.JsonParsingException e = assertThrows(JsonParser.JsonParsingException.class, p::next);
    assertEquals(3, e.getLocation().getLineNumber());
    assertEquals(7, e.getLocation().getColumnNumber());
    assertTrue(e.getMessage().contains("line no:3") && e.getMessage().endsWith("Expected token ':'"),
        e.getMessage());
  }
}
