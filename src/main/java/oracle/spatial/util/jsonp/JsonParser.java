/*
 * Pulls JSON text from a Reader one token at a time, returning an Event per call to next() and
 * keeping the current key or scalar text for the getters. next() decides what may follow from the
 * previous event and the stack of open containers, then reads characters through consumeWhitespace
 * and nextChar, with lastChar as a one-character pushback shared by hasNext, readNumber and the
 * first-token path. The read* helpers must be called while the current event is START_ARRAY or
 * START_OBJECT; they drive next() themselves up to the matching end event, either converting the
 * elements to Java arrays or rebuilding the container as compact JSON text. Both exception types
 * record the line and column current when they are created.
 */
package oracle.spatial.util.jsonp;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * One instance parses one document from start to end; all parse state lives in instance fields and
 * is never reset.
 */
public class JsonParser implements AutoCloseable {

  /**
   * Source of characters; only nextChar reads from it.
   */
  private Reader reader;

  /**
   * Last event returned by next(); it stays null until the first token is read, which is how
   * next() and hasNext() recognise the document start.
   */
  private Event event = null;
  private int lineNumber = 1;
  private int columnNumber = 0;
  /**
   * One START_OBJECT or START_ARRAY entry per open container; next() peeks it after a value to
   * decide whether ',' leads to a key or a value, and pops it on the matching close.
   */
  private Stack<Event> nestedStack = new Stack<Event>();
  /**
   * Text of the current key, cleared at the start of each next() call.
   */
  private StringBuilder name = new StringBuilder();
  /**
   * Text of the current scalar, with true, false and null stored as their words; it is also
   * cleared by each next() call.
   */
  private StringBuilder value = new StringBuilder();
  /**
   * Scratch buffer reused by readString and readUnquotedFieldName, which return a copy of its
   * contents.
   */
  private StringBuilder string = new StringBuilder();
  /**
   * One-character pushback holding a character that was read but not yet consumed;
   * consumeWhitespace takes it before reading anything new.
   */
  private Character lastChar;
  /**
   * Per-number flags reset by readNumber, so a number has at most one '.', placed before any
   * exponent, and at most one exponent marker.
   */
  private boolean fraction;
  private boolean exponent;
  /**
   * When false (the default), readName rejects any key that does not start with '"'.
   */
  private boolean allowUnquotedFieldNames;
  private boolean escapeNonAscii;

  public JsonParser(Reader reader) {
    if (reader == null) {
      throw new JsonException("reader can't be null");
    }
    this.reader = reader;
  }

  /**
   * readName checks this flag on every key, so it affects only keys read after it is set.
   */
  public void setAllowUnquotedFieldNames(boolean allowUnquotedFieldNames) {
    this.allowUnquotedFieldNames = allowUnquotedFieldNames;
  }

  /**
   * Before the first event this only checks that at least one character remains; after that it
   * reports whether a container is still open, so after a top-level scalar or the final close it
   * returns false without reading.
   */
  public boolean hasNext() {
    if (event == null) {
      if (lastChar != null) {
        return true;
      }
      // The probe character is kept in lastChar so next() does not lose it; end of input surfaces
      // from nextChar as JsonException and becomes false.
      try {
        lastChar = nextChar();
      } catch (JsonException e) {
        return false;
      }
      return true;
    }
    // Once an event exists, more input is expected only while a container is open.
    if (nestedStack.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * Every character passes through here, so the location fields track exactly what has been read;
   * end of input and I/O errors both become the unchecked JsonException, with the IOException kept
   * as its cause.
   */
  private char nextChar() {
    try {
      int c;
      if ((c = reader.read()) != -1) {
        switch ((char) c) {
        case 10:
          lineNumber++;
          columnNumber = 0;
          break;
        default:
          columnNumber++;
        }
        return (char) c;
      } else {
        throw new JsonException("EOF reached");
      }
    } catch (IOException e) {
      throw new JsonException(e.getMessage(), e);
    }
  }

  /**
   * Chooses what to read from the previous event rather than from a full grammar: after
   * START_OBJECT a key or '}', after KEY_NAME a value (readName has already consumed the ':'),
   * after START_ARRAY a value or ']', and after any value or close a separator or closer matched
   * against the top of nestedStack. For example {"a":[1]} yields START_OBJECT, KEY_NAME,
   * START_ARRAY, VALUE_NUMBER, END_ARRAY, END_OBJECT.
   */
  public Event next() throws JsonParsingException {
    // Clearing both buffers here means the getters only ever see text belonging to the current
    // event.
    name.setLength(0);
    value.setLength(0);
    if (event == null) {
      char nChar = consumeWhitespace();
      if (nChar == '{') {
        event = Event.START_OBJECT;
        nestedStack.push(event);
      } else if (nChar == '[') {
        event = Event.START_ARRAY;
        nestedStack.push(event);
      } else {
        // Push the character back so readValue's consumeWhitespace sees it again, which lets a
        // top-level scalar be parsed like any other value.
        lastChar = nChar;
        event = readValue();
      }
      return event;
    } else {
      switch (event) {

      case START_OBJECT:
        event = readName();
        return event;

      case KEY_NAME:
        event = readValue();
        return event;

      case START_ARRAY:
        event = readValue();
        return event;

      case VALUE_STRING:
      case VALUE_NUMBER:
      case VALUE_TRUE:
      case VALUE_FALSE:
      case VALUE_NULL:
      case END_ARRAY:

        // The stack top tells which container the finished value belongs to: inside an array ','
        // starts another value, inside an object it must start another key.
        if (nestedStack.peek() == Event.START_ARRAY) {
          switch (consumeWhitespace()) {
          case ',':
            event = readValue();
            break;
          case ']':
            nestedStack.pop();
            event = Event.END_ARRAY;
            break;
          default:
            throw new JsonParsingException("Expected ',' or ']'");
          }
          return event;
        } else {
          switch (consumeWhitespace()) {
          case ',':
            event = readName();
            // readName also accepts '}', so this check turns a comma followed by '}' into an error
            // instead of closing the object.
            if (event != Event.KEY_NAME) {
              throw new JsonParsingException("Expected '\"'");
            }
            return event;
          case '}':
            if (nestedStack.peek() != Event.START_OBJECT) {
              throw new JsonParsingException("Expected ']'");
            }
            nestedStack.pop();
            event = Event.END_OBJECT;
            return event;
          default:
            throw new JsonParsingException("Expected ','");
          }
        }

      case END_OBJECT:
        try {
          // Peeking first separates the end of the outermost object, where the stack is empty,
          // from a close nested inside another container.
          nestedStack.peek();
        } catch (EmptyStackException e) {
          throw new JsonParsingException("End of document reached");
        }
        // A closed object is itself a value, so the same separator and closer rules as after a
        // scalar apply, again chosen by the new stack top.
        switch (consumeWhitespace()) {
        case ',':
          if (nestedStack.peek() == Event.START_ARRAY) {
            event = readValue();
          } else {
            event = readName();
            if (event != Event.KEY_NAME) {
              throw new JsonParsingException("Expected '\"'");
            }
          }
          return event;
        case ']':
          if (nestedStack.peek() != Event.START_ARRAY) {
            throw new JsonParsingException("Expected '}'");
          }
          nestedStack.pop();
          event = Event.END_ARRAY;
          break;
        case '}':
          if (nestedStack.peek() != Event.START_OBJECT) {
            throw new JsonParsingException("Expected ']'");
          }
          nestedStack.pop();
          event = Event.END_OBJECT;
          break;
        default:
          throw new JsonParsingException("Expected ','");
        }
        break;
      default:
        throw new JsonParsingException("");
      }
    }
    return event;
  }

  /**
   * Reads the first token of one value, pushing a container marker for '{' and '[' and filling
   * value for scalars; ']' is accepted too, which is how [] produces END_ARRAY straight after
   * START_ARRAY.
   */
  private Event readValue() throws JsonParsingException {
    char nChar;
    try {
      nChar = consumeWhitespace();
      switch (nChar) {
      case '"':
        value.append(readString());
        event = Event.VALUE_STRING;
        break;
      case '{':
        event = Event.START_OBJECT;
        nestedStack.push(event);
        break;
      case '[':
        event = Event.START_ARRAY;
        nestedStack.push(event);
        break;
      // Only a leading '-' or digit selects a number; readNumber reads the rest and leaves the
      // terminating character in lastChar.
      case '-':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        readNumber(nChar);
        event = Event.VALUE_NUMBER;
        break;
      // Literal letters are checked one at a time against the reader; these JsonParsingExceptions
      // pass straight through the catch below, which converts only IllegalStateException.
      case 't':
        if ((nChar = nextChar()) != 'r') {
          throw new JsonParsingException("Expected 'r'");
        }
        if ((nChar = nextChar()) != 'u') {
          throw new JsonParsingException("Expected 'u'");
        }
        if ((nChar = nextChar()) != 'e') {
          throw new JsonParsingException("Expected 'e");
        }
        event = Event.VALUE_TRUE;
        value.append("true");
        break;
      case 'f':
        // The IllegalStateException thrown for a wrong letter is mapped by the catch below to one
        // message listing the tokens allowed at a value position.
        if ((nChar = nextChar()) != 'a') {
          throw new IllegalStateException();
        }
        if ((nChar = nextChar()) != 'l') {
          throw new IllegalStateException();
        }
        if ((nChar = nextChar()) != 's') {
          throw new IllegalStateException();
        }
        if ((nChar = nextChar()) != 'e') {
          throw new IllegalStateException();
        }
        event = Event.VALUE_FALSE;
        value.append("false");
        break;
      case 'n':
        if ((nChar = nextChar()) != 'u') {
          throw new IllegalStateException();
        }
        if ((nChar = nextChar()) != 'l') {
          throw new IllegalStateException();
        }
        if ((nChar = nextChar()) != 'l') {
          throw new IllegalStateException();
        }
        event = Event.VALUE_NULL;
        value.append("null");
        break;
      case ']':
        if (nestedStack.peek() != Event.START_ARRAY) {
          throw new IllegalStateException();
        }
        event = Event.END_ARRAY;
        nestedStack.pop();
        break;
      default:
        throw new IllegalStateException();
      }
    } catch (IllegalStateException e) {
      throw new JsonParsingException(
          "Expected tokens are '{','[','\"',numeric,TRUE,FALSE,NULL");
    }
    return event;
  }

  /**
   * Skips whitespace and returns the next non-whitespace character.
   *
   * @return the next non-whitespace character
   */
  private char consumeWhitespace() {
    // The pushed-back character must be used before anything new is read, or the delimiter that
    // ended a number, or the character probed by hasNext, would be lost; only space, tab, CR and
    // LF count as whitespace.
    char nChar;
    if (lastChar != null) {
      nChar = lastChar;
      lastChar = null;
    } else {
      nChar = nextChar();
    }
    while (true) {
      switch (nChar) {
      case ' ':
      case 0x9:
      case 0x0d:
      case 0xa:
        nChar = nextChar();
        break;
      default:
        return nChar;
      }
    }
  }

  /**
   * Only ASCII '0' to '9' count as digits.
   */
  private boolean isDigit(char nChar) {
    if (nChar >= '0' && nChar <= '9') {
      return true;
    } else {
      return false;
    }
  }

  private char validateHexDigit(char nChar) throws JsonParsingException {
    if ((nChar >= '0' && nChar <= '9') || (nChar >= 'a' && nChar <= 'f')
        || (nChar >= 'A' && nChar <= 'F')) {
      return nChar;
    }
    throw new JsonParsingException("Expected hexadecimal digit");
  }

  /**
   * Appends characters to value until one cannot continue a number; that character goes back
   * through lastChar for the next separator check. The exponent marker is stored as 'E' and must
   * be followed by a sign or digit, so "-12.5e+3," leaves value "-12.5E+3" and lastChar ','.
   */
  private void readNumber(char nChar) throws JsonParsingException {
    if (!isDigit(nChar) && nChar != '-') {
      throw new IllegalStateException();
    }
    value.append(nChar);
    fraction = exponent = false;
    while (true) {
      nChar = nextChar();
      if (isDigit(nChar)) {
        value.append(nChar);
      } else {
        switch (nChar) {
        case '.':
          // A second '.', or a '.' after an exponent, fails: "1.2.3" and "1E2.5" are rejected.
          if (fraction || exponent) {
            throw new JsonParsingException("");
          }
          value.append('.');
          fraction = true;
          break;
        case 'e':
        case 'E':
          if (exponent) {
            throw new JsonParsingException("");
          }
          value.append('E');
          exponent = true;
          // The character after the marker is read here, so a sign is taken only in this position;
          // anywhere else '+' or '-' ends the number.
          if ((nChar = nextChar()) == '-' || nChar == '+') {
            value.append(nChar);
          } else if (isDigit(nChar)) {
            value.append(nChar);
          } else {
            throw new JsonParsingException(
                "Expected tokens are '-','+',DIGIT");
          }
          break;
        default:
          lastChar = nChar;
          return;
        }
      }
    }
  }

  /**
   * Consumes the array through its END_ARRAY and turns each element into a string: scalars via
   * getString, so a null element becomes Java null, while nested objects and arrays become their
   * JSON text. For [1,"a",{"k":2}] the result is {"1", "a", "{\"k\":2}"}.
   */
  public String[] readStringArray() throws JsonParsingException {
    if (event != Event.START_ARRAY) {
      throw new JsonParsingException("Must be at START_ARRAY");
    }
    List<String> values = new ArrayList<>();
    boolean processArray = true;
    while (processArray) {
      switch (next()) {
      case START_OBJECT:
        values.add(readJSONObject());
        break;
      case END_ARRAY:
        processArray = false;
        break;
      case START_ARRAY:
        values.add(readJSONArray());
        break;
      default:
        values.add(getString());
        break;
      }
    }
    return values.toArray(new String[values.size()]);
  }

  /**
   * Every element must itself be an array; a scalar or object element fails with the exception
   * while the parser is still inside the outer array.
   */
  public String[][] readArrayOfStringArray()
      throws JsonException, JsonParsingException {

    if (event != Event.START_ARRAY) {
      throw new JsonParsingException("Must be at START_ARRAY");
    }

    List<String[]> values = new ArrayList<>();
    boolean processArray = true;
    while (processArray) {
      switch (next()) {
      case END_ARRAY:
        processArray = false;
        break;
      case START_ARRAY:
        values.add(readStringArray());
        break;
      default:
        throw new JsonParsingException("Expected ']'");
      }
    }
    return values.toArray(new String[values.size()][]);
  }

  /**
   * All elements are collected as text first and parsed only after END_ARRAY has been consumed, so
   * a bad element throws the unchecked NumberFormatException with the array already fully read,
   * and a null element makes Double.parseDouble throw NullPointerException. Text such as "1.5E+3"
   * parses normally, as does a quoted string that holds a number.
   */
  public double[] readDoubleArray() throws JsonParsingException {
    if (event != Event.START_ARRAY) {
      throw new JsonParsingException("Must be at START_ARRAY");
    }
    List<String> values = new ArrayList<>();
    while (next() != Event.END_ARRAY) {
      values.add(getString());
    }
    double[] doubleValues = new double[values.size()];
    for (int i = 0; i < doubleValues.length; i++) {
      doubleValues[i] = Double.parseDouble(values.get(i));
    }
    return doubleValues;
  }

  /**
   * Same shape rule as readArrayOfStringArray, with each inner array read by readDoubleArray.
   */
  public double[][] readArrayOfDoubleArray()
      throws JsonException, JsonParsingException {

    if (event != Event.START_ARRAY) {
      throw new JsonParsingException("Must be at START_ARRAY");
    }

    List<double[]> values = new ArrayList<>();
    boolean processArray = true;
    while (processArray) {
      switch (next()) {
      case END_ARRAY:
        processArray = false;
        break;
      case START_ARRAY:
        values.add(readDoubleArray());
        break;
      default:
        throw new JsonParsingException("Expected ']'");
      }
    }
    return values.toArray(new double[values.size()][]);
  }

  /**
   * Same two-phase read as readDoubleArray, but Integer.parseInt rejects any fraction, exponent or
   * value outside the int range, so [1.0] or [3000000000] throw NumberFormatException.
   */
  public int[] readIntArray() throws JsonParsingException {
    if (event != Event.START_ARRAY) {
      throw new JsonParsingException("Must be at START_ARRAY");
    }
    List<String> values = new ArrayList<>();
    while (next() != Event.END_ARRAY) {
      values.add(getString());
    }
    int[] intValues = new int[values.size()];
    for (int i = 0; i < intValues.length; i++) {
      intValues[i] = Integer.parseInt(values.get(i));
    }
    return intValues;
  }

  /**
   * Like readIntArray with the long range; "1E3" is still rejected because Long.parseLong accepts
   * no exponent.
   */
  public long[] readLongArray() throws JsonParsingException {

    if (event != Event.START_ARRAY) {
      throw new JsonParsingException("Must be at START_ARRAY");
    }
    List<String> values = new ArrayList<>();
    while (next() != Event.END_ARRAY) {
      values.add(getString());
    }
    long[] longValues = new long[values.size()];
    for (int i = 0; i < longValues.length; i++) {
      longValues[i] = Long.parseLong(values.get(i));
    }
    return longValues;
  }

  private String readString() throws JsonParsingException {
    string.setLength(0);
    while (true) {
      char nChar = nextChar();
      switch (nChar) {
      case '"':
        return string.toString();
      case '\\':
        switch (nChar = nextChar()) {
        case '\\':
        case '/':
        case '"':
          string.append(nChar);
          break;
        case 'b':
          string.append('\b');
          break;
        case 'r':
          string.append('\r');
          break;
        case 't':
          string.append('\t');
          break;
        case 'f':
          string.append('\f');
          break;
        case 'n':
          string.append('\n');
          break;
        case 'u':
          nChar = (char) Integer.parseInt(
              new StringBuilder().append(validateHexDigit(nextChar()))
                  .append(validateHexDigit(nextChar()))
                  .append(validateHexDigit(nextChar()))
                  .append(validateHexDigit(nextChar())).toString(),
              16);
          string.append(nChar);
          break;
        default:
          throw new JsonParsingException(
              "Expected token are '\"','\\','b','f','n','r','t','u'");
        }
        break;
      case 0xa:
        string.append('\n');
        break;
      default:
        string.append(nChar);
      }
    }
  }

  /**
   * Builds a key from the character already read up to the first ':', which it consumes, handling
   * the same escapes as readString; the result is trimmed, so foo bar : gives "foo bar", and
   * quotes or braces count as ordinary characters.
   */
  private String readUnquotedFieldName(char nChar)
      throws JsonParsingException {
    string.setLength(0);
    while (true) {
      switch (nChar) {
      case ':':
        return string.toString().trim();
      case '\\':
        switch (nChar = nextChar()) {
        case '\\':
        case '/':
        case '"':
          string.append(nChar);
          break;
        case 'b':
          string.append('\b');
          break;
        case 'r':
          string.append('\r');
          break;
        case 't':
          string.append('\t');
          break;
        case 'f':
          string.append('\f');
          break;
        case 'n':
          string.append('\n');
          break;
        case 'u':
          nChar = (char) Integer.parseInt(
              new StringBuilder().append(validateHexDigit(nextChar()))
                  .append(validateHexDigit(nextChar()))
                  .append(validateHexDigit(nextChar()))
                  .append(validateHexDigit(nextChar())).toString(),
              16);
          string.append(nChar);
          break;
        default:
          throw new JsonParsingException(
              "Expected token are '\"','\\','b','f','n','r','t','u'");
        }
        // Unlike readString, the loop starts with a character already in hand, so each branch
        // fetches the next one before looping.
        nChar = nextChar();
        break;
      case 0xa:
        string.append('\n');
        nChar = nextChar();
        break;
      default:
        string.append(nChar);
        nChar = nextChar();
      }
    }
  }

  /**
   * Reads a key and its ':' so the following next() call can go straight to the value; '}' here
   * closes the object, which is how {} yields END_OBJECT right after START_OBJECT.
   */
  private Event readName() throws JsonParsingException {
    char nChar = consumeWhitespace();
    switch (nChar) {
    case '"':
      name.append(readString());
      // Whitespace between the closing quote and ':' is skipped by consumeWhitespace.
      if (consumeWhitespace() != ':') {
        throw new JsonParsingException("Expected token ':'");
      }
      event = Event.KEY_NAME;
      break;
    case '}':
      if (nestedStack.peek() != Event.START_OBJECT) {
        throw new JsonParsingException("Expected ']'");
      }
      nestedStack.pop();
      event = Event.END_OBJECT;
      break;
    default:
      if (!allowUnquotedFieldNames) {
        throw new JsonParsingException("Expected '\"' or '}'");
      }
      name.append(readUnquotedFieldName(nChar));
      event = Event.KEY_NAME;
      break;
    }
    return event;
  }

  /**
   * Text of the current event: the key for KEY_NAME, Java null for VALUE_NULL, otherwise value,
   * which is empty for start and end events and holds the word for true and false.
   */
  public String getString() {
    if (event == Event.KEY_NAME) {
      return name.toString();
    } else if (event == Event.VALUE_NULL) {
      return null;
    } else {
      return value.toString();
    }
  }

  /**
   * At a key this advances the parser to the value, so the caller's position changes; unlike
   * getString it returns "null" rather than Java null for VALUE_NULL, and an empty string when the
   * value is an object or array.
   */
  public String getStringValue() throws JsonParsingException {
    if (event == Event.KEY_NAME) {
      next();
    }
    return value.toString();
  }

  /**
   * So "12" and "-0" are integral while "1.0" and "1e3" are not, even though they hold whole
   * values.
   */
  public boolean isIntegralNumber() {
    if (this.event != Event.VALUE_NUMBER) {
      return false;
    }
    // readNumber always stores the exponent marker as 'E'
    return value.indexOf(".") == -1 && value.indexOf("E") == -1;
  }

  /**
   * Parses the stored number text; text that is not integral, or is outside the int range, throws
   * the unchecked NumberFormatException rather than JsonParsingException.
   */
  public int getInt() throws JsonParsingException {
    if (this.event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    return Integer.parseInt(getString());
  }

  /**
   * Same as getInt with the long range.
   */
  public long getLong() throws JsonParsingException {
    if (this.event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    return Long.parseLong(getString());
  }

  /**
   * Any number text the parser accepts goes through Double.parseDouble, so magnitudes beyond the
   * double range become infinity.
   */
  public double getDouble() throws JsonParsingException {
    if (this.event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    return Double.parseDouble(getString());
  }

  public boolean getBoolean() throws JsonParsingException {
    if (this.event != Event.VALUE_TRUE && this.event != Event.VALUE_FALSE) {
      throw new JsonParsingException("Event is not a VALUE_TRUE or VALUE_FALSE");
    }
    return this.event == Event.VALUE_TRUE;
  }

  /**
   * Keeps the exact digits and exponent of the text, so "0.10" keeps its scale of 2.
   */
  public BigDecimal getBigDecimal() throws JsonParsingException {
    if (this.event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    return new BigDecimal(getString());
  }

  /**
   * Consumes the array through its matching END_ARRAY and returns it as compact JSON text,
   * recursing for nested containers; firstItem puts a comma before every element except the first.
   * For [ 1 , "a" , [true] ] the result is [1,"a",[true]]; numbers keep the text readNumber
   * stored, so 1e5 comes out as 1E5.
   */
  public String readJSONArray() throws JsonParsingException {
    if (this.event != Event.START_ARRAY) {
      throw new JsonParsingException("event must be START_ARRAY");
    }
    StringBuilder jsonDoc = new StringBuilder("[");
    boolean processArray = true;
    boolean firstItem = true;
    while (processArray) {
      switch (next()) {
      case START_OBJECT:
        if (processArray && !firstItem) {
          jsonDoc.append(',');
        } else {
          firstItem = false;
        }
        jsonDoc.append(readJSONObject());
        break;
      case END_ARRAY:
        jsonDoc.append("]");
        processArray = false;
        break;
      case START_ARRAY:
        if (processArray && !firstItem) {
          jsonDoc.append(',');
        } else {
          firstItem = false;
        }
        jsonDoc.append(readJSONArray());
        break;
      default:
        if (processArray && !firstItem) {
          jsonDoc.append(',');
        } else {
          firstItem = false;
        }
        readJSON(jsonDoc);
      }
    }

    return jsonDoc.toString();
  }

  /**
   * Writes the current token: a key as its quoted name plus ':', strings re-escaped through
   * Jackson's JsonStringEncoder, and other scalars as their text. Start and end events write
   * nothing, since the callers emit the brackets themselves.
   */
  private void readJSON(StringBuilder jsonDoc) {
    switch (event) {
    case KEY_NAME:
      jsonDoc.append('"');
      JsonStringEncoder.getInstance().quoteAsString(getString(), jsonDoc);
      jsonDoc.append('"').append(':');
      break;
    case VALUE_STRING:
      jsonDoc.append('"');
      JsonStringEncoder.getInstance().quoteAsString(getString(), jsonDoc);
      jsonDoc.append('"');
      break;
    case VALUE_NUMBER:
      jsonDoc.append(getString());
      break;
    case VALUE_TRUE:
      jsonDoc.append("true");
      break;
    case VALUE_FALSE:
      jsonDoc.append("false");
      break;
    case VALUE_NULL:
      jsonDoc.append("null");
      break;
    default:
      break;
    }
  }

  /**
   * Like readJSONArray, for objects. Commas are written only before keys after the first, because
   * each value follows its key's ':' directly; {"a":1,"b":[2]} is rebuilt as "{", "\"a\":", "1",
   * ",", "\"b\":", "[2]", "}".
   */
  public String readJSONObject() throws JsonParsingException {
    if (this.event != Event.START_OBJECT) {
      throw new JsonParsingException("event must be START_OBJECT");
    }
    StringBuilder jsonDoc = new StringBuilder("{");
    boolean processObject = true;
    boolean firstItem = true;
    while (processObject) {
      switch (next()) {
      case END_OBJECT:
        jsonDoc.append('}');
        processObject = false;
        break;
      case START_OBJECT:
        if ((this.event == Event.KEY_NAME)) {
          if (firstItem) {
            firstItem = false;
          } else {
            jsonDoc.append(',');
          }
        }
        jsonDoc.append(readJSONObject());
        break;
      case START_ARRAY:
        if ((this.event == Event.KEY_NAME)) {
          if (firstItem) {
            firstItem = false;
          } else {
            jsonDoc.append(',');
          }
        }
        jsonDoc.append(readJSONArray());
        break;
      default:
        // Only keys get a leading comma; a scalar reaching this branch as a value directly follows
        // its key.
        if (this.event == Event.KEY_NAME) {
          if (firstItem) {
            firstItem = false;
          } else {
            jsonDoc.append(',');
          }
        }
        readJSON(jsonDoc);
      }
    }

    return jsonDoc.toString();

  }

  @Override
  public void close() {
    this.name = null;
    this.value = null;
    this.reader = null;
  }

  /**
   * There is no event for the end of the document; callers rely on hasNext() or the "End of
   * document reached" exception from next().
   */
  public static enum Event {
    START_ARRAY, START_OBJECT, KEY_NAME, VALUE_STRING, VALUE_NUMBER, VALUE_TRUE, VALUE_FALSE, VALUE_NULL, END_OBJECT, END_ARRAY
  }

  /**
   * Returns a new snapshot on each call, so it does not move as parsing continues.
   */
  public JsonLocation getLocation() {
    return new JsonLocation(lineNumber, columnNumber);
  }

  /**
   * Immutable line and column pair; its toString text is spliced into the messages of both
   * exception types.
   */
  public static class JsonLocation {
    private final int lineNumber;
    private final int columnNumber;

    protected JsonLocation(int lineNumber, int columnNumber) {
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;
    }

    public int getLineNumber() {
      return lineNumber;
    }

    public int getColumnNumber() {
      return columnNumber;
    }

    @Override
    public String toString() {
      return " at line no:" + lineNumber + ", column no:" + columnNumber;
    }

  }

  /**
   * Checked exception for malformed input; as a non-static inner class with private constructors,
   * only the parser creates it, and each instance copies the enclosing parser's current line and
   * column.
   */
  public class JsonParsingException extends Exception {

    private static final long serialVersionUID = 8195480277551995830L;
    private JsonLocation location;

    private JsonParsingException(String message) {
      super(message);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    private JsonParsingException(String message, Throwable cause) {
      super(message, cause);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    public JsonLocation getLocation() {
      return location;
    }

    /**
     * Prefixes the location, e.g. "Invalid character at line no:3, column no:7. Expected ','".
     */
    @Override
    public String getMessage() {
      return "Invalid character" + getLocation() + ". " + super.getMessage();
    }
  }

  /**
   * Unchecked counterpart raised for a null reader, end of input and I/O failures, with the same
   * location snapshot and the same "Invalid character" message prefix even in those cases.
   */
  public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 8195480277551995830L;
    private JsonLocation location;

    private JsonException(String message) {
      super(message);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    private JsonException(String message, Throwable cause) {
      super(message, cause);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    public JsonLocation getLocation() {
      return location;
    }

    @Override
    public String getMessage() {
      return "Invalid character" + getLocation() + ". " + super.getMessage();
    }
  }

}
