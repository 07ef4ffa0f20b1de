/*
 * Stand-in for oracle.json.parser.AndORTree (outside code): turns a query-by-example filter into
 * SQL. The filter is {"$query": {...}, "$orderby": {...}}, or the query alone:
 *   {"a.b": {"$gt": 1}, "$or": [{...}, ...]}    conditions on fields, joined by and
 *   {"f": v}                                     f == v (v a scalar)
 *   $eq $ne $gt $gte $lt $lte: v                 compare; $ne is "not ==", true when f is missing
 *   $in, $nin, $all: [v, ...]                    f == one of them, none of them, each of them
 *   $exists: true|false, $size: n                f exists; f is an array of n items
 *   $type: ["string", ...]                       f.type() is one of them
 *   $regex: "pattern" ($flags: "imnx")           f like_regex the pattern (inlined in the path)
 *   $not: {operators} at a field, {filter} in a filter
 *   $and, $or: [filters]
 *   "a[*]": {filter or operators}                one element of the array a matches all of it
 *   {"a": {"b": ...}}                            the same as {"a.b": ...}
 *   "$id": key or [keys]                         the document keys, matched by the key column
 *                                                (in a duality view: by the _id field)
 *   "$orderby": {"a.b": 1 or -1, ...}
 * A value that JSON text has no type for is an object: {"$oid": hex} an identifier, {"$binary":
 * hex} binary bytes, {"$date": ISO-8601 instant} a timestamp.
 * The condition is one json_exists(column, '$?(...)' passing values as "B0", "B1", ...), the
 * values bound as JSON (or inlined as json(hextoraw('...')) when binds are off).
 */
package oracle.json.parser;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

public class AndORTree {

  private static final Pattern STEP = Pattern.compile("([^\\[]+)((?:\\[(?:\\*|\\d+)\\])*)");

  private final JsonObject query;
  private final JsonObject orderBy;
  private final boolean strict;
  private final boolean dualityView;
  private final List<String> keys = new ArrayList<>();
  private final List<JsonValue> values = new ArrayList<>();
  private String condition = "";
  private OracleJsonFactory factory;

  private AndORTree(JsonObject query, JsonObject orderBy, boolean strict, boolean dualityView) {
    this.query = query;
    this.orderBy = orderBy;
    this.strict = strict;
    this.dualityView = dualityView;
  }

  /**
   * @param strict compare by type, without conversions (type(strict))
   * @param dualityView the keys ($id) are _id values of a duality view
   */
  public static AndORTree createTree(JsonObject filter, boolean strict, boolean dualityView) throws QueryException {
    JsonObject query = filter;
    JsonObject orderBy = null;
    if (filter.containsKey("$query") || filter.containsKey("$orderby")) {
      for (String key : filter.keySet()) {
        if (!key.equals("$query") && !key.equals("$orderby")) {
          throw new QueryException("Unknown key " + key + " beside $query and $orderby");
        }
      }
      query = object(filter.getOrDefault("$query", JsonValue.EMPTY_JSON_OBJECT), "$query");
      orderBy = filter.containsKey("$orderby") ? object(filter.get("$orderby"), "$orderby") : null;
    }
    return new AndORTree(query, orderBy, strict, dualityView);
  }

  private static JsonObject object(JsonValue value, String name) throws QueryException {
    if (value.getValueType() != JsonValue.ValueType.OBJECT) {
      throw new QueryException(name + " must be an object");
    }
    return value.asJsonObject();
  }

  /** Builds the condition and collects its values and the keys. */
  public void generateJsonExists() throws QueryException {
    keys.clear();
    values.clear();
    JsonObject rest = query;
    JsonValue id = query.get("$id");
    if (id != null) {
      List<JsonValue> ids = id.getValueType() == JsonValue.ValueType.ARRAY ? id.asJsonArray() : List.of(id);
      if (dualityView) {
        rest = Json.createObjectBuilder(query).remove("$id")
            .add("_id", Json.createObjectBuilder().add("$in", Json.createArrayBuilder(ids))).build();
      } else {
        for (JsonValue key : ids) {
          if (key.getValueType() != JsonValue.ValueType.STRING) {
            throw new QueryException("A key in $id must be a string");
          }
          keys.add(((JsonString) key).getString());
        }
      }
    }
    condition = filter(rest, "@");
  }

  /** The condition of a filter on the item at base; empty when it has none. */
  private String filter(JsonObject filter, String base) throws QueryException {
    List<String> parts = new ArrayList<>();
    for (Map.Entry<String, JsonValue> entry : filter.entrySet()) {
      String key = entry.getKey();
      JsonValue value = entry.getValue();
      switch (key) {
        case "$id":
          break;
        case "$and":
        case "$or":
          if (value.getValueType() != JsonValue.ValueType.ARRAY || value.asJsonArray().isEmpty()) {
            throw new QueryException(key + " takes a non-empty array of filters");
          }
          List<String> items = new ArrayList<>();
          for (JsonValue item : value.asJsonArray()) {
            items.add(orTrue(filter(object(item, key), base)));
          }
          parts.add("(" + String.join(key.equals("$and") ? " && " : " || ", items) + ")");
          break;
        case "$not":
          parts.add("!(" + orTrue(filter(object(value, key), base)) + ")");
          break;
        default:
          if (key.startsWith("$")) {
            throw new QueryException("Unknown operator " + key);
          }
          parts.add(field(path(base, key), value));
      }
    }
    return String.join(" && ", parts);
  }

  private static String orTrue(String condition) {
    return condition.isEmpty() ? "exists(@)" : condition;
  }

  /** The condition on the field at the path. */
  private String field(String path, JsonValue value) throws QueryException {
    boolean operators = value.getValueType() == JsonValue.ValueType.OBJECT && !isMarker(value)
        && !value.asJsonObject().isEmpty() && value.asJsonObject().keySet().iterator().next().startsWith("$");
    if (path.endsWith("[*]")) {
      String inner = operators ? operators(value.asJsonObject(), "@") : filter(object(value, path), "@");
      return inner.isEmpty() ? "exists(" + path + ")" : "exists(" + path + "?(" + inner + "))";
    }
    if (operators) {
      return operators(value.asJsonObject(), path);
    }
    if (value.getValueType() == JsonValue.ValueType.OBJECT && !isMarker(value)) {
      return orTrue(filter(value.asJsonObject(), path));
    }
    return path + " == " + variable(value);
  }

  private String operators(JsonObject ops, String path) throws QueryException {
    List<String> parts = new ArrayList<>();
    for (Map.Entry<String, JsonValue> op : ops.entrySet()) {
      JsonValue arg = op.getValue();
      switch (op.getKey()) {
        case "$eq":
          parts.add(path + " == " + variable(arg));
          break;
        case "$ne":
          parts.add("!(" + path + " == " + variable(arg) + ")");
          break;
        case "$gt":
          parts.add(path + " > " + variable(arg));
          break;
        case "$gte":
          parts.add(path + " >= " + variable(arg));
          break;
        case "$lt":
          parts.add(path + " < " + variable(arg));
          break;
        case "$lte":
          parts.add(path + " <= " + variable(arg));
          break;
        case "$in":
        case "$nin":
        case "$all":
          if (arg.getValueType() != JsonValue.ValueType.ARRAY) {
            throw new QueryException(op.getKey() + " takes an array");
          }
          List<String> each = new ArrayList<>();
          for (JsonValue item : arg.asJsonArray()) {
            each.add(path + " == " + variable(item));
          }
          // none of an empty list matches
          String any = each.isEmpty() ? "(1 == 2)"
              : "(" + String.join(op.getKey().equals("$all") ? " && " : " || ", each) + ")";
          parts.add(op.getKey().equals("$nin") ? "!" + any : any);
          break;
        case "$exists":
          boolean exists = arg.getValueType() != JsonValue.ValueType.FALSE
              && !(arg instanceof JsonNumber && ((JsonNumber) arg).doubleValue() == 0);
          parts.add((exists ? "" : "!") + "exists(" + path + ")");
          break;
        case "$not":
          parts.add("!(" + operators(object(arg, "$not"), path) + ")");
          break;
        case "$size":
          parts.add(path + ".size() == " + variable(arg));
          break;
        case "$type":
          List<String> types = new ArrayList<>();
          for (JsonValue type : arg.getValueType() == JsonValue.ValueType.ARRAY ? arg.asJsonArray() : List.of(arg)) {
            if (type.getValueType() != JsonValue.ValueType.STRING) {
              throw new QueryException("$type takes type names");
            }
            types.add(path + ".type() == " + literal(((JsonString) type).getString()));
          }
          parts.add("(" + String.join(" || ", types) + ")");
          break;
        case "$regex":
          if (arg.getValueType() != JsonValue.ValueType.STRING) {
            throw new QueryException("$regex takes a string");
          }
          String flags = ops.containsKey("$flags") ? ops.getString("$flags", "") : "";
          parts.add(path + " like_regex " + literal(((JsonString) arg).getString())
              + (flags.isEmpty() ? "" : " flag " + literal(flags)));
          break;
        case "$flags":
          if (!ops.containsKey("$regex")) {
            throw new QueryException("$flags without $regex");
          }
          break;
        default:
          throw new QueryException("Unknown operator " + op.getKey());
      }
    }
    return String.join(" && ", parts);
  }

  private static boolean isMarker(JsonValue value) {
    if (value.getValueType() != JsonValue.ValueType.OBJECT || value.asJsonObject().size() != 1) {
      return false;
    }
    String key = value.asJsonObject().keySet().iterator().next();
    return key.equals("$oid") || key.equals("$binary") || key.equals("$date");
  }

  /** The path of the field, key steps separated by dots, each maybe with array steps. */
  private static String path(String base, String key) throws QueryException {
    StringBuilder path = new StringBuilder(base);
    for (String step : key.split("\\.", -1)) {
      Matcher m = STEP.matcher(step);
      if (!m.matches()) {
        throw new QueryException("Invalid path " + key);
      }
      path.append('.').append(literal(m.group(1))).append(m.group(2));
    }
    return path.toString();
  }

  /** A string literal of the path language. */
  private static String literal(String s) {
    return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  /** The variable that the value is passed as. */
  private String variable(JsonValue value) throws QueryException {
    if (value.getValueType() == JsonValue.ValueType.ARRAY
        || (value.getValueType() == JsonValue.ValueType.OBJECT && !isMarker(value))) {
      throw new QueryException("Only a scalar can be compared");
    }
    values.add(value);
    return "$B" + (values.size() - 1);
  }

  public boolean hasFilterSpec() {
    return !condition.isEmpty();
  }

  /**
   * Appends json_exists(...) for the filter.
   * @param negate append "not json_exists(...)"
   * @param column the JSON column
   * @param alias the table alias that qualifies the column, or null
   * @param treat pass the values as treat(? as json)
   * @param allowBinds pass ? for each value (bound by bind()), else the value inlined
   * @param factory makes the values in the binary JSON
   */
  public void appendFilterSpec(StringBuilder sql, boolean negate, String column, String alias, boolean treat,
                               boolean allowBinds, OracleJsonFactory factory) throws QueryException {
    this.factory = factory;
    sql.append(negate ? "not " : "").append("json_exists(");
    appendColumn(sql, column, alias);
    sql.append(", '$?(").append(condition.replace("'", "''")).append(")'");
    for (int i = 0; i < values.size(); i++) {
      sql.append(i == 0 ? " passing " : ", ");
      String value = allowBinds ? "?" : "json(hextoraw('" + ByteArray.rawToHex(binary(values.get(i))) + "'))";
      sql.append(treat && allowBinds ? "treat(" + value + " as json)" : value).append(" as \"B").append(i).append('"');
    }
    sql.append(strict ? " type(strict))" : ")");
  }

  private static void appendColumn(StringBuilder sql, String column, String alias) {
    if (alias != null) {
      sql.append(alias).append('.');
    }
    sql.append('"').append(column).append('"');
  }

  public boolean hasKeys() {
    return !keys.isEmpty();
  }

  public Iterable<String> getKeys() {
    return keys;
  }

  public boolean hasOrderBy() {
    return orderBy != null && !orderBy.isEmpty();
  }

  /**
   * Appends the order by keys: each path's value in the order of the database's binary JSON
   * values, with missing values first when ascending.
   */
  public void appendFilterSpecOrderBy(StringBuilder sql, String column, String alias) throws QueryException {
    String separator = "";
    for (Map.Entry<String, JsonValue> key : orderBy.entrySet()) {
      JsonValue direction = key.getValue();
      if (!(direction instanceof JsonNumber) || Math.abs(((JsonNumber) direction).doubleValue()) != 1) {
        throw new QueryException("The order of " + key.getKey() + " must be 1 or -1");
      }
      sql.append(separator).append("json_value(");
      appendColumn(sql, column, alias);
      sql.append(", '").append(path("$", key.getKey()).replace("'", "''")).append("' returning any ora_rawcompare)");
      sql.append(((JsonNumber) direction).doubleValue() > 0 ? " asc nulls first" : " desc nulls last");
      separator = ", ";
    }
  }

  /**
   * Binds the values of the filter as JSON, from the parameter after index.
   * @param factory makes the values, null for the one given to appendFilterSpec
   * @return the index of the last parameter bound
   */
  public int bind(OraclePreparedStatement stmt, int index, OracleJsonFactory factory) throws SQLException {
    OracleJsonFactory f = factory != null ? factory : this.factory != null ? this.factory : new OracleJsonFactory();
    for (JsonValue value : values) {
      stmt.setObject(++index, f.createJsonBinaryValue(java.nio.ByteBuffer.wrap(binary(value, f))), 2016);
    }
    return index;
  }

  private byte[] binary(JsonValue value) {
    return binary(value, factory != null ? factory : new OracleJsonFactory());
  }

  /** The value in the binary JSON; a malformed number or marker throws a RuntimeException. */
  private static byte[] binary(JsonValue value, OracleJsonFactory factory) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OracleJsonGenerator gen = factory.createJsonBinaryGenerator(bytes);
    switch (value.getValueType()) {
      case STRING:
        gen.write(((JsonString) value).getString());
        break;
      case NUMBER:
        gen.write(new BigDecimal(value.toString()));
        break;
      case TRUE:
      case FALSE:
        gen.write(value.getValueType() == JsonValue.ValueType.TRUE);
        break;
      case NULL:
        gen.writeNull();
        break;
      default:
        Map.Entry<String, JsonValue> marker = value.asJsonObject().entrySet().iterator().next();
        String text = ((JsonString) marker.getValue()).getString();
        if (marker.getKey().equals("$date")) {
          gen.write(LocalDateTime.ofInstant(Instant.parse(text), ZoneOffset.UTC));
        } else if (marker.getKey().equals("$oid")) {
          gen.writeId(ByteArray.hexToRaw(text));
        } else {
          gen.write(ByteArray.hexToRaw(text));
        }
        break;
    }
    gen.close();
    return bytes.toByteArray();
  }
}
