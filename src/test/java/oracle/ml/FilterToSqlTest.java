package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.JsonObject;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

/**
 * A MongoDB filter and sort to SQL: MongoSodaFilter's query-by-example form through
 * oracle.json.parser.AndORTree, the way AbstractSQLStageBuilder.appendWhereAndOrderBy and
 * MongoSodaHandler call it.
 */
class FilterToSqlTest {

  /** The SQL (condition, then order by), the keys, and the binds as JSON text. */
  static List<String> sql(String filter, String sort, boolean binds, boolean dualityView) throws Exception {
    MongoSodaHandler handler = MongoCoreTest.orders();
    BsonDocument qbe = MongoSodaFilter.rewrite(BsonDocument.parse(filter),
        new FilterRewriteOptions.Builder().idRewrite(true).dbMajorVersion(23).build());
    qbe = MongoCmdDml.combineFilterSort(qbe, sort == null ? null : BsonDocument.parse(sort), null, true);
    AndORTree tree = AndORTree.createTree(handler.bsonToOsonDocument(qbe, null, false).getContentAs(JsonObject.class),
        true, dualityView);
    tree.generateJsonExists();
    StringBuilder sql = new StringBuilder();
    if (tree.hasFilterSpec()) {
      tree.appendFilterSpec(sql, false, "DATA", "q", true, binds, MongoCoreTest.CTX.getJsonFactory());
    }
    if (tree.hasOrderBy()) {
      tree.appendFilterSpecOrderBy(sql.append(" order by "), "DATA", "q");
    }
    List<String> values = new ArrayList<>();
    OraclePreparedStatement stmt = (OraclePreparedStatement) Proxy.newProxyInstance(FilterToSqlTest.class.getClassLoader(),
        new Class<?>[] {OraclePreparedStatement.class}, (proxy, method, args) -> {
          StringWriter text = new StringWriter();
          OracleJsonGenerator gen = MongoCoreTest.CTX.getJsonFactory().createJsonTextGenerator(text);
          gen.write((OracleJsonValue) args[1]);
          gen.close();
          values.add(args[0] + ":" + text + ":" + args[2]);
          return null;
        });
    int last = tree.bind(stmt, 0, null);
    assertEquals(values.size(), last);
    return List.of(sql.toString(), String.valueOf(tree.getKeys()), String.valueOf(values));
  }

  @Test
  void comparisonLogicalElementKeysAndOrderBy() throws Exception {
    assertEquals(List.of("json_exists(q.\"DATA\", '$?(@.\"qty\" > $B0 && @.\"qty\" <= $B1 && !(@.\"tag\" == $B2)"
        + " && (!exists(@.\"a\") || (@.\"b\".\"c\".type() == \"string\")) && !(((@.\"e\" == $B3 || @.\"e\" == $B4)))"
        + " && ((!exists(@.\"d\") || @.\"d\" == $B5)))' passing treat(? as json) as \"B0\", treat(? as json) as \"B1\","
        + " treat(? as json) as \"B2\", treat(? as json) as \"B3\", treat(? as json) as \"B4\", treat(? as json) as \"B5\""
        + " type(strict)) order by json_value(q.\"DATA\", '$.\"qty\"' returning any ora_rawcompare) desc nulls last,"
        + " json_value(q.\"DATA\", '$.\"b\".\"c\"' returning any ora_rawcompare) asc nulls first",
        "[5f0c9b7e1c9d440000a1b2c3, k2]",
        "[1:5:2016, 2:20:2016, 3:\"x\":2016, 4:1:2016, 5:2:2016, 6:null:2016]"),
        sql("{_id: {$in: [{$oid: '5f0c9b7e1c9d440000a1b2c3'}, 'k2']}, qty: {$gt: 5, $lte: 20}, tag: {$ne: 'x'},"
            + " $or: [{a: {$exists: false}}, {'b.c': {$type: 'string'}}], $nor: [{e: {$in: [1, 2]}}], d: null}",
            "{qty: -1, 'b.c': 1}", true, false));
  }

  @Test
  void deleteWithAKeyAndAFilterRunsBoth() throws Exception {
    // The database stand-in runs no json_exists: the error names the statement the handler built.
    String error = MongoCoreTest.delete("orders", "[{q: {_id: 'k9', qty: {$gt: 5}}, limit: 0}]")
        .getArray("writeErrors").get(0).asDocument().getString("errmsg").getValue();
    assertTrue(error.contains("delete from \"TEST\".\"orders\" where json_exists(\"DATA\", '$?(@.\"qty\" > $B0)'"
        + " passing treat(? as json) as \"B0\" type(strict)) and \"ID\" = ?"), error);
  }

  @Test
  void arrayOperatorsRegexAndTypedValues() throws Exception {
    assertEquals(List.of("json_exists(q.\"DATA\", '$?((@.\"tags\" == $B0 && @.\"tags\" == $B1) && @.\"tags\".size() == $B2"
        + " && exists(@.\"items\"[*]?(@.\"sku\" == $B3 && @.\"n\" >= $B4)) && exists(@.\"x\"[*]?(@ > $B5))"
        + " && @.\"name\" like_regex \"^a''b\\\"\" flag \"in\" && !(@.\"code\" like_regex \"z$\") && @.\"ref\" == $B6"
        + " && @.\"t\" < $B7)' passing treat(? as json) as \"B0\", treat(? as json) as \"B1\", treat(? as json) as \"B2\","
        + " treat(? as json) as \"B3\", treat(? as json) as \"B4\", treat(? as json) as \"B5\", treat(? as json) as \"B6\","
        + " treat(? as json) as \"B7\" type(strict))", "[]",
        "[1:\"t1\":2016, 2:\"t2\":2016, 3:2:2016, 4:\"x\":2016, 5:2:2016, 6:1:2016, 7:\"5F0C9B7E1C9D440000A1B2C3\":2016,"
        + " 8:\"2024-01-01T00:00\":2016]"),
        sql("{tags: {$all: ['t1', 't2'], $size: 2}, items: {$elemMatch: {sku: 'x', n: {$gte: 2}}},"
            + " x: {$elemMatch: {$gt: 1}}, name: /^a'b\"/si, code: {$not: {$regex: 'z$'}},"
            + " ref: {$oid: '5f0c9b7e1c9d440000a1b2c3'}, t: {$lt: {$date: '2024-01-01T00:00:00Z'}}}", null, true, false));
  }

  @Test
  void inlinedValuesDualityViewKeysAndErrors() throws Exception {
    assertEquals(List.of("json_exists(q.\"DATA\", '$?(@.\"a\" == $B0 && (@.\"_id\" == $B1))' passing"
        + " json(hextoraw('0B0000000178')) as \"B0\", json(hextoraw('0B000000026B31')) as \"B1\" type(strict))", "[]"),
        sql("{a: 'x', _id: 'k1'}", null, false, true).subList(0, 2));
    assertThrows(QueryException.class, () -> sql("{a: {b: 1}}", null, true, false));
    assertTrue(assertThrows(MongoSodaException.class, () -> sql("{a: {$where: 1}}", null, true, false))
        .getMessage().contains("$where"));
  }
}
