package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import oracle.json.parser.QueryException;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

/**
 * A MongoDB filter and sort to SQL as the aggregate command joins them ($match, then $sort) on the
 * collection "orders". The database stand-in runs no json_exists, so the statement is read from
 * its error, which names it.
 */
class FilterToSqlTest {

  static MongoSodaException aggregate(String pipeline) {
    return assertThrows(MongoSodaException.class, () -> new MongoCmdCursor(MongoCoreTest.CTX, MongoCmd.CmdType.AGGREGATE)
        .executeCmd("test", BsonDocument.parse("{aggregate: 'orders', pipeline: " + pipeline + "}"), null));
  }

  @Test
  void filterKeysAndSortInTheStatement() {
    String error = aggregate("[{$match: {_id: {$in: [{$oid: '5f0c9b7e1c9d440000a1b2c3'}, 'k2']}, qty: {$gt: 5},"
        + " $nor: [{e: 1}], d: null, items: {$elemMatch: {n: {$gte: 2}}}, name: /^a/si}}, {$sort: {qty: -1, 'b.c': 1}}]")
        .getMessage().replaceAll(" +\n", "\n");
    // the filter rewritten: _id's values are keys, $nor a negated $or, null also a missing field,
    // $elemMatch a path into the array, the regex's s flag n; the sort in a block of its own
    assertTrue(error.contains("""
        "Q2" ("DATA") as (
          select "DATA"
          from "Q1" q
          where json_exists("DATA", '$?(@."qty" > $B0 && !((@."e" == $B1)) && exists(@."items"[*]?(@."n" >= $B2)) \
        && @."name" like_regex "^a" flag "in" && ((!exists(@."d") || @."d" == $B3)))' passing treat(? as json) as "B0", \
        treat(? as json) as "B1", treat(? as json) as "B2", treat(? as json) as "B3" type(strict)) and "ID" in (?, ?)
        ),
        "Q3" ("DATA") as (
          select "DATA"
          from "Q2" q
          order by json_value("DATA", '$."qty"' returning any ora_rawcompare) desc nulls last, \
        json_value("DATA", '$."b"."c"' returning any ora_rawcompare) asc nulls first
        )
        select "DATA" from "Q3\""""), error);
  }

  @Test
  void deleteWithAKeyAndAFilterRunsBoth() throws Exception {
    String error = MongoCoreTest.delete("orders", "[{q: {_id: 'k9', qty: {$gt: 5}}, limit: 0}]")
        .getArray("writeErrors").get(0).asDocument().getString("errmsg").getValue();
    assertTrue(error.contains("delete from \"TEST\".\"orders\" where json_exists(\"DATA\", '$?(@.\"qty\" > $B0)'"
        + " passing treat(? as json) as \"B0\" type(strict)) and \"ID\" = ?"), error);
  }

  @Test
  void aFilterTheQueryTreeRejectsFailsTheCommandAsABadValue() {
    MongoSodaException e = aggregate("[{$match: {a: {b: 1}}}]");
    assertEquals(List.of(QueryException.class, MongoSodaException.BAD_VALUE), List.of(e.getCause().getClass(), e.getCode()));
  }
}
