/*
 * Tests how MongoExpression turns BSON values into expression trees with fixed child slots, typed
 * accessors, static return types and error messages. bson wraps a value in a document so that any
 * value, including a bare string, can be parsed. tree prints a tree the way the translator walks
 * it: literals as JSON, paths as $$variable.steps, objects by their entries, and operators with
 * every child slot, where "-" marks an empty one. The tests compare these printed trees, read
 * option fields through subclass getters, and check the text of rejected inputs.
 */
package oracle.ml.agg.expr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup.MongoAccumulator;
import oracle.ml.agg.expr.MongoExpression.ItemType;
import oracle.ml.agg.expr.MongoExpression.Quantifier;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.junit.jupiter.api.Test;

class MongoExpressionTest {

  /**
   * Wrapping the value in {x: ...} lets strings, numbers and arrays parse, since
   * BsonDocument.parse only reads documents.
   */
  private static BsonValue bson(String json) {
    return BsonDocument.parse("{x: " + json + "}").get("x");
  }

  private static MongoExpression parse(String json) throws MongoSodaException {
    return MongoExpression.createExpression(bson(json));
  }

  /** The tree as the translator reads it: operators with their child slots, "-" for an empty one. */
  private static String tree(MongoExpression e) {
    List<String> parts = new ArrayList<>();
    switch (e.getExpressionType()) {
      case LITERAL: {
        // The literal is printed by wrapping it in a one-key document and cutting out its value.
        // {"v": 1} has its colon at index 4, so the substring from 6 to length-1 gives "1".
        String json = new BsonDocument("v", ((MongoLiteralOp) e).getValue()).toJson();
        json = json.substring(json.indexOf(':') + 2, json.length() - 1);
        return ((MongoLiteralOp) e).isDollarLiteral() ? "$literal(" + json + ")" : json;
      }
      case PATH_EXPR: {
        MongoPathExpr path = (MongoPathExpr) e;
        // A path with no steps prints as its variable alone ($$v); '$b.c' prints as $$CURRENT.b.c.
        return "$$" + path.getVariable() + (path.getSteps().length == 0 ? "" : "." + String.join(".", path.getSteps()));
      }
      case OBJ_EXPR:
        // Object entries are printed recursively, in the order getEntries returns them.
        for (Map.Entry<String, MongoExpression> entry : ((MongoObjectExpr) e).getEntries()) {
          parts.add(entry.getKey() + ": " + tree(entry.getValue()));
        }
        return "{" + String.join(", ", parts) + "}";
      default:
        for (MongoExpression child : e.getChildExpressions()) {
          // A null child prints as "-" so unused optional slots stay visible; $toInt with only an
          // input shows five of them.
          parts.add(child == null ? "-" : tree(child));
        }
        String args = String.join(", ", parts);
        // Arrays print in brackets, and any other node prints as its operator name followed by its
        // children.
        return e.getExpressionType() == MongoExpression.ExpressionType.ARRAY_EXPR ? "[" + args + "]" : e.getOp() + "(" + args + ")";
    }
  }

  private static void assertTree(String expected, String json) throws MongoSodaException {
    assertEquals(expected, tree(parse(json)), json);
  }

  @Test
  void parsesLiteralsPathsArraysAndObjects() throws Exception {
    assertTree("{a: [1, $$CURRENT.b.c, $literal(\"$x\")], d: $$ROOT.e, f: {}}",
        "{a: [1, '$b.c', {$literal: '$x'}], d: '$$ROOT.e', f: {}}");
    assertTree("$$v", "'$$v'");
    MongoPathExpr path = new MongoPathExpr("$a.b");
    assertEquals("CURRENT", path.getVariable());
    assertArrayEquals(new String[] {"a", "b"}, path.getSteps());
    // In a projection, dotted keys are left to the stage.
    MongoObjectExpr projection = (MongoObjectExpr) MongoObjectExpr.createExpr(bson("{'b.c': 1}"), true);
    assertEquals("[b.c]", projection.getKeys().toString());
  }

  @Test
  void parsesOperatorFamilies() throws Exception {
    // list form, single-value form, optional second argument
    assertTree("$add(1, $$CURRENT.a)", "{$add: [1, '$a']}");
    assertTree("$abs($$CURRENT.a)", "{$abs: '$a'}");
    assertTree("$round($$CURRENT.a)", "{$round: ['$a']}");
    assertTree("$and($gt($$CURRENT.a, 1), $not($$CURRENT.b))", "{$and: [{$gt: ['$a', 1]}, {$not: ['$b']}]}");
    assertTree("$ifNull($$CURRENT.a, $$CURRENT.b, 0)", "{$ifNull: ['$a', '$b', 0]}");
    assertTree("$setUnion($$CURRENT.a, [1])", "{$setUnion: ['$a', [1]]}");
    assertTree("$mergeObjects($$CURRENT.a)", "{$mergeObjects: '$a'}");
    assertTree("$objectToArray($$CURRENT.a)", "{$objectToArray: '$a'}");
    assertTree("$rand()", "{$rand: {}}");
    // an accumulator traverses its one argument, or the array of several
    MongoAccumulateOp sum = (MongoAccumulateOp) parse("{$sum: ['$a', '$b']}");
    assertEquals("$sum([$$CURRENT.a, $$CURRENT.b])", tree(sum));
    assertEquals(MongoAccumulator.$sum, sum.getAccumulator());
    assertTree("$avg($$CURRENT.a)", "{$avg: ['$a']}");
    // both forms of $cond; $switch with and without a default
    assertTree("$cond($$CURRENT.a, 1, 2)", "{$cond: {else: 2, if: '$a', then: 1}}");
    assertTree("$cond($$CURRENT.a, 1, 2)", "{$cond: ['$a', 1, 2]}");
    assertTree("$switch($$CURRENT.a, 1, $$CURRENT.b, 2, 3)",
        "{$switch: {branches: [{case: '$a', then: 1}, {case: '$b', then: 2}], default: 3}}");
    // With no default, the last slot of $switch stays empty and prints as "-".
    assertTree("$switch($$CURRENT.a, 1, -)", "{$switch: {branches: [{case: '$a', then: 1}]}}");
    // The variable values become children ahead of the in expression, and the names are kept apart
    // in getVarNames, in the order given.
    MongoLetOp let = (MongoLetOp) parse("{$let: {vars: {x: 1, y: '$a'}, in: {$add: ['$$x', '$$y']}}}");
    assertEquals("$let(1, $$CURRENT.a, $add($$x, $$y))", tree(let));
    assertArrayEquals(new String[] {"x", "y"}, let.getVarNames());
    // strings: optional arguments and the document forms
    assertTree("$indexOfCP($$CURRENT.s, \"b\", 1)", "{$indexOfCP: ['$s', 'b', 1]}");
    // The document keys are reordered into the slots input, find, replacement.
    assertTree("$replaceOne($$CURRENT.s, \"a\", \"b\")", "{$replaceOne: {replacement: 'b', input: '$s', find: 'a'}}");
    assertTree("$trim($$CURRENT.s)", "{$trim: {input: '$s'}}");
    assertTree("$ltrim($$CURRENT.s, \" \")", "{$ltrim: {input: '$s', chars: ' '}}");
  }

  @Test
  void parsesArrayOperators() throws Exception {
    // Without as, the element name defaults to this, and a limit that is absent reads as 0.
    MongoArrayOp filter = (MongoArrayOp) parse("{$filter: {input: '$a', cond: {$gt: ['$$this', 1]}}}");
    assertEquals("$filter($$CURRENT.a, $gt($$this, 1))", tree(filter));
    assertEquals("this", filter.getName());
    assertEquals(0, filter.getLimit());
    filter = (MongoArrayOp) parse("{$filter: {input: '$a', as: 'n', cond: true, limit: 2}}");
    assertEquals("n", filter.getName());
    assertEquals(2, filter.getLimit());
    assertTree("$map($$CURRENT.a, $$n.b)", "{$map: {input: '$a', as: 'n', in: '$$n.b'}}");
    assertTree("$reduce($$CURRENT.a, 0, $add($$value, $$this))",
        "{$reduce: {input: '$a', initialValue: 0, in: {$add: ['$$value', '$$this']}}}");
    assertTree("$range(0, $$CURRENT.n)", "{$range: [0, '$n']}");
    assertTree("$range(0, $$CURRENT.n, 2)", "{$range: [0, '$n', 2]}");
    assertTree("$firstN($$CURRENT.a, 2)", "{$firstN: {n: 2, input: '$a'}}");
    assertTree("$first([1, 2])", "{$first: [[1, 2]]}");
    // Only the inputs become children; useLongestLength and defaults are read through isLongest
    // and getDefaults.
    MongoArrayOp zip = (MongoArrayOp) parse("{$zip: {inputs: ['$a', '$b'], useLongestLength: true, defaults: [0, 1]}}");
    assertEquals("$zip($$CURRENT.a, $$CURRENT.b)", tree(zip));
    assertTrue(zip.isLongest());
    assertEquals("[0, 1]", tree(zip.getDefaults()));
  }

  @Test
  void parsesConversionsAndDatesIntoTheirSlots() throws Exception {
    // [input, onError, onNull, to, subtype, format]
    assertTree("$toInt($$CURRENT.a, -, -, -, -, -)", "{$toInt: '$a'}");
    assertTree("$convert($$CURRENT.a, -, -, \"int\", -, -)", "{$convert: {input: '$a', to: 'int'}}");
    assertTree("$convert($$CURRENT.a, 0, null, {type: \"binData\", subtype: 4}, 4, \"uuid\")",
        "{$convert: {input: '$a', to: {type: 'binData', subtype: 4}, onError: 0, onNull: null, format: 'uuid'}}");
    // [date, format, timezone, onNull] (+ onError for $dateFromString)
    assertTree("$year($$CURRENT.d, -, -, -)", "{$year: '$d'}");
    assertTree("$hour($$CURRENT.d, -, \"UTC\", -)", "{$hour: {date: '$d', timezone: 'UTC'}}");
    assertTree("$dateFromString($$CURRENT.s, -, -, -, -)", "{$dateFromString: {dateString: '$s'}}");
    assertTree("$dateFromString($$CURRENT.s, \"%Y\", \"UTC\", 0, 1)",
        "{$dateFromString: {dateString: '$s', format: '%Y', timezone: 'UTC', onError: 1, onNull: 0}}");
    assertTree("$dateToString($$CURRENT.d, \"%Y\", -, \"none\")", "{$dateToString: {date: '$d', format: '%Y', onNull: 'none'}}");
    assertTrue(((MongoDatePartsOp) parse("{$dateToParts: {date: '$d', iso8601: true}}")).getiso8601());
    // $sortArray: whole elements or by fields
    MongoSortArrayOp sort = (MongoSortArrayOp) parse("{$sortArray: {input: '$a', sortBy: -1}}");
    assertEquals("$sortArray($$CURRENT.a)", tree(sort));
    // sortBy is kept as its raw BSON value: a number to sort whole elements, or a document of
    // fields and directions.
    assertEquals(-1, sort.getSortBy().asInt32().getValue());
    sort = (MongoSortArrayOp) parse("{$sortArray: {input: '$a', sortBy: {b: 1, c: -1}}}");
    assertEquals("{\"b\": 1, \"c\": -1}", sort.getSortBy().asDocument().toJson());
  }

  /**
   * Static types as parsing reports them: the literal 1 is one INT32, and a path is not marked as
   * exactly one item. A $add is not reported as numeric.
   */
  @Test
  void staticTypes() throws Exception {
    assertEquals(ItemType.INT32, parse("1").returnType().item());
    assertEquals(Quantifier.ONE, parse("1").returnType().qty());
    assertTrue(parse("{$literal: 1.5}").returnType().isItemNumeric());
    assertFalse(parse("'$a'").returnType().qty() == Quantifier.ONE);
    assertFalse(parse("{$add: [1, 2]}").returnType().isItemNumeric());
  }

  /**
   * Unlike the stage rejections, this checks only that the expected message is contained in the
   * exception text.
   */
  private static void assertRejected(String json, MongoMessage message, Object... args) {
    MongoSodaException e = assertThrows(MongoSodaException.class, () -> parse(json), json);
    assertTrue(e.getMessage().contains(message.get(args)), json + ": " + e.getMessage());
  }

  @Test
  void rejectsMalformedArguments() {
    // Each case below names the operator or field that the message reports as its arguments.
    assertRejected("{$foo: 1}", MongoMessage.PSH_OP_NOT_SUPPORT, "$foo");
    assertRejected("{$add: [1], b: 1}", MongoMessage.PSH_BAD_EXPR);
    assertRejected("{$subtract: [1]}", MongoMessage.PSH_OP_INVALID_ARGS, "$subtract");
    assertRejected("{$abs: [1, 2]}", MongoMessage.PSH_OP_INVALID_ARGS, "$abs");
    assertRejected("{$ifNull: ['$a']}", MongoMessage.PSH_OP_INVALID_ARGS, "$ifNull");
    assertRejected("{$range: [1, 2, 3, 4]}", MongoMessage.PSH_OP_INVALID_ARGS, "$range");
    assertRejected("{$cond: ['$a', 1]}", MongoMessage.PSH_OP_INVALID_ARGS, "$cond");
    assertRejected("{$rand: {a: 1}}", MongoMessage.PSH_OP_INVALID_ARGS, "$rand");
    assertRejected("{$let: {vars: 1, in: 2}}", MongoMessage.PSH_OP_INVALID_ARGS, "$let");
    assertRejected("{$switch: {branches: []}}", MongoMessage.PSH_OP_INVALID_ARGS, "$switch");
    assertRejected("{$switch: {branches: [{case: true}]}}", MongoMessage.PSH_OP_FIELD_MISSING, "then", "$switch");
    assertRejected("{$filter: {input: '$a', cond: true, foo: 1}}", MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, "foo", "$filter");
    assertRejected("{$filter: {input: '$a', cond: true, limit: 0}}", MongoMessage.PSH_OP_INVALID_ARGS, "$filter");
    assertRejected("{$filter: {input: '$a', cond: true, limit: '$n'}}", MongoMessage.PSH_VALUE_NOT_SUPPORTED, "limit");
    assertRejected("{$zip: {inputs: ['$a'], defaults: [1]}}", MongoMessage.PSH_OP_INVALID_ARGS, "$zip");
    assertRejected("{$convert: {input: '$a'}}", MongoMessage.PSH_OP_FIELD_MISSING, "to", "$convert");
    assertRejected("{$convert: {input: '$a', to: {subtype: 4}}}", MongoMessage.PSH_OP_FIELD_MISSING, "type", "$convert");
    assertRejected("{$convert: {input: '$a', to: 'int', base: 2}}", MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, "base", "$convert");
    assertRejected("{$dateFromString: {format: '%Y'}}", MongoMessage.PSH_OP_FIELD_MISSING, "dateString", "$dateFromString");
    assertRejected("{$dateToParts: {date: '$d', iso8601: 1}}", MongoMessage.PSH_OP_INVALID_ARGS, "$dateToParts");
    assertRejected("{$sortArray: {input: '$a'}}", MongoMessage.PSH_OP_FIELD_MISSING, "sortBy", "$sortArray");
    assertRejected("{$sortArray: {input: '$a', sortBy: 2}}", MongoMessage.RR_INVALID_SORTBY_VALUE);
    assertRejected("{$sortArray: {input: '$a', sortBy: {'': 1}}}", MongoMessage.RR_INVALID_SORTBY_KEY);
    // paths and object keys
    assertRejected("'$'", MongoMessage.RR_EMPTY_PATH_EXPR);
    assertRejected("'$a.'", MongoMessage.RR_DOT_IN_END_PATH_EXP);
    assertRejected("'$a..b'", MongoMessage.RR_INVALID_PATH);
    assertRejected("'$a.$b'", MongoMessage.RR_INVALID_FIELD_NAME_START);
    assertRejected("{a: {'b.c': 1}}", MongoMessage.RR_INVALID_CHAR_IN_NAME);
    assertRejected("{a: 1, $b: 1}", MongoMessage.RR_INVALID_FIELD_NAME_START);
  }
}
