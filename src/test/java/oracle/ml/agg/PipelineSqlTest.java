/*
 * Tests that aggregation pipelines parse into stages and translate into one SQL statement whose
 * bind values come out in a fixed order. build joins a parsed pipeline through
 * PipelineStage.build, using an SQLStageBuilder on handler "test" and collection "orders". sql
 * hands that result to text, which runs each binder of the first bind set against a proxy
 * statement that records every value set. text then appends those values after "-- " and evens out
 * trailing blanks and generated table names, so the expected strings stay stable. The rejection
 * tests stop at createStage, and runsOnTheDatabase executes a statement and checks its prepare and
 * success hooks.
 */
package oracle.ml.agg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.ml.AggregationUpdateOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdCursor;
import oracle.ml.MongoCmdUpdate;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.junit.jupiter.api.Test;

/**
 * Pipelines parsed into their stages and translated to one SQL statement, on the stand-in's sample
 * database "test" (collection "orders"). Each result is the SQL text, trailing blanks cut, then
 * "-- " and the values the binders set, in order.
 */
class PipelineSqlTest {

  /**
   * Built once when the class loads and shared by every test, so each getHandler("test") call
   * below goes to the same manager.
   */
  static final MongoContext CTX = new MongoContext(new MongoSharedServices(new MongoConfiguration(Map.of()),
      "jdbc:standin:stages;seed=standin/ml.sql,conf/orders.sql"), new MongoServer(), null, true, 0);

  /** The pipeline as the aggregate command joins it, on the collection "orders". */
  static MongoStageSQL build(String pipeline) throws Exception {
    // Parses the pipeline with no second argument to createPipeline, then builds it with an
    // aggregate cursor command against collection "orders". The returned stage holds both the SQL
    // text and the binders that text reads.
    return PipelineStage.build(new SQLStageBuilder(CTX.getManager().getHandler("test"),
        new MongoCmdCursor(CTX, MongoCmd.CmdType.AGGREGATE)),
        PipelineStage.createPipeline(BsonArray.parse(pipeline), null), "orders");
  }

  /**
   * Fetches the "test" handler again from the shared manager, so the binders run with the same
   * handler the builder used.
   */
  static String sql(String pipeline) throws Exception {
    return text(build(pipeline), CTX.getManager().getHandler("test"));
  }

  /**
   * Renders a built stage as its SQL, then a "-- " line listing every bound value in bind order.
   * The index returned by each binder feeds the next, so the list follows the order of the "?"s in
   * the text.
   */
  static String text(MongoStageSQL stage, MongoSodaHandler handler) throws Exception {
    List<String> values = new ArrayList<>();
    // Each call on this proxy, whatever the method, is taken as a setter and its second argument
    // is recorded as the value. The proxy returns null, so it only suits methods with no result
    // the binders need.
    OraclePreparedStatement stmt = (OraclePreparedStatement) Proxy.newProxyInstance(PipelineSqlTest.class.getClassLoader(),
        new Class<?>[] {OraclePreparedStatement.class}, (proxy, method, args) -> {
          // JSON values are written out as JSON text, so a bound string shows with its quotes (for
          // example "A"). Other values go through String.valueOf, as with the 0 of a $gt.
          if (args[1] instanceof OracleJsonValue) {
            StringWriter json = new StringWriter();
            OracleJsonGenerator gen = new OracleJsonFactory().createJsonTextGenerator(json);
            gen.write((OracleJsonValue) args[1]);
            gen.close();
            args[1] = json;
          }
          values.add(String.valueOf(args[1]));
          return null;
        });
    // Binding starts at index 0, and only the first list returned by getBindValues is used.
    int index = 0;
    for (AbstractSQLStageBuilder.StatementBinder binder : stage.getBindValues().get(0)) {
      index = binder.bind(stmt, index, handler);
    }
    // The first replace removes runs of spaces before a newline or at the end of the text. With no
    // binds, "-- " + "" becomes "--", which is the form the expected strings use. Generated names
    // such as TMP_ followed by hex digits become TMP_x, because they differ from run to run.
    return (stage.getSql() + "\n-- " + String.join(", ", values)).replaceAll(" +(\n|$)", "$1")
        .replaceAll("TMP_[0-9A-F]+", "TMP_x");
  }

  /**
   * One block per step: Q2 filters on the bound "A", and Q3 extracts the group key and the summed
   * field. Q4 ranks each value's type, Q5 sums and keeps the highest rank, and Q6 rebuilds each
   * document under a bound field name, total. The sort then becomes Q7, and the limit becomes a
   * literal fetch in Q8.
   */
  @Test
  void matchGroupSortLimit() throws Exception {
    // Worked case: amounts 5 (int, rank 1) and 2.5 (double, rank 4) give a highest rank of 4. That
    // fails the <= 1, <= 2 and <= 3 tests, so the total is written through to_binary_double.
    assertEquals("""
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("DATA") as (
          select "DATA"
          from "Q1" q
          where json_exists("DATA", '$?(@."status" == $B0)' passing treat(? as json) as "B0" type(strict))
        ),
        "Q3" ("KEY0", "ACC0") as (
          select
            coalesce(
              json_query("DATA", '$."cust"' error on error null on empty),
              json('null')
            ) as "KEY0",
            json_query("DATA", '$."amount"' error on error null on empty) as ACC0
          from "Q2" q
        ),
        "Q4" ("KEY0", "ACC0", "TYPS0") as (
          select
            "KEY0", "ACC0",
            case
              when json_exists("ACC0", '$?(@.type2() == "int")') then 1
              when json_exists("ACC0", '$?(@.type2() == "long")') then 2
              when json_exists("ACC0", '$?(@.type2() in ("float","number","double"))') then 4
              when json_exists("ACC0", '$?(@.type2() == "decimal")') then 3
              else 0
            end
          from "Q3" q
        ),
        "Q5" ("KEY0", "ACC0", "TYPS0") as (
          select "KEY0",
            sum(case when json_value("ACC0",'$.type()') in ('number','double','float') then "ACC0" else json_scalar(0) end),
            max("TYPS0")
          from "Q4" q group by "KEY0"
        ),
        "Q6" ("DATA") as (
          select json {
            '_id' : "KEY0",
            ? value case
              when "TYPS0" <= 1 and "ACC0" <= 2147483647 and "ACC0" >= -2147483648 then
                json_scalar("ACC0" as int)
              when "TYPS0" <= 2 and "ACC0" <= 9223372036854775807 and "ACC0" >= -9223372036854775808 then
                json_scalar("ACC0" as long)
              when "TYPS0" <= 3 then
                json_scalar("ACC0" as decimal)
              else
                json_scalar(to_binary_double("ACC0"))
              end
          }
          from "Q5" q

        ),
        "Q7" ("DATA") as (
          select "DATA"
          from "Q6" q
          order by json_value("DATA", '$."total"' returning any ora_rawcompare) desc nulls last
        ),
        "Q8" ("DATA") as (
          select "DATA"
          from "Q7" q fetch first 3 rows only
        )
        select "DATA" from "Q8"
        -- "A", total""",
        sql("[{$match: {status: 'A'}}, {$group: {_id: '$cust', total: {$sum: '$amount'}}}, {$sort: {total: -1}}, {$limit: 3}]"));
  }

  /**
   * Each computed field is first set into its own temporary variable and then assigned, and keep
   * lists the kept fields and removes _id. The '-' of $concat is passed inline as json_scalar, so
   * nothing is bound and the result ends with "--".
   */
  @Test
  void projectWithExpressions() throws Exception {
    assertEquals("""
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("DATA") as (
          select json_transform(
            "DATA",
            set '$tmpP0' = PATH '$."price" * $."qty"' ignore on empty,
            set '$tmpP1' = PATH 'addStrings($."a", $b1, $."b")' ignore on empty,
            assign '$."total"' = PATH '$tmpP0' ignore on empty,
            assign '$."tag"' = PATH '$tmpP1' ignore on empty,
            keep
              '$."item"',
              '$."total"',
              '$."tag"', remove '$."_id"'
            passing json_scalar('-') as "b1"
            type(strict)
          )
          from "Q1" q
        )
        select "DATA" from "Q2"
        --""",
        sql("[{$project: {_id: 0, item: 1, total: {$multiply: ['$price', '$qty']}, tag: {$concat: ['$a', '-', '$b']}}}]"));
  }

  /**
   * The foreign collection is read again as Q2, and its sub-pipeline filters it as Q3. Each local
   * document then gets a JSON array subquery that matches sku against its item. The only bound
   * value is the 0 of the $gt.
   */
  @Test
  void lookupWithItsPipeline() throws Exception {
    assertEquals("""
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q3" ("DATA") as (
          select "DATA"
          from "Q2" q
          where json_exists("DATA", '$?(@."qty" > $B0)' passing treat(? as json) as "B0" type(strict))
        ),
        "Q4" ("DATA", "SOURCE") as (
          select json_transform(q."DATA",
            assign '$."stock"' = json [
              select f."DATA"
              from "Q3" f
              where
                json_exists(f."DATA", '$?(@."sku" == $x)' passing
                  json_query(q."DATA", '$."item"' error on error disallow array) as "x" type(strict)
                )
            ]
            type(strict)
          ),q."DATA"
          from "Q1" q
        )
        select "DATA" from "Q4"
        -- 0""",
        sql("[{$lookup: {from: 'orders', localField: 'item', foreignField: 'sku', pipeline: [{$match: {qty: {$gt: 0}}}], as: 'stock'}}]"));
  }

  /**
   * position for ordinality counts from 1, so jt.position-1 gives a zero-based index: the third
   * element of sizes gets idx 2.
   */
  @Test
  void unwind() throws Exception {
    assertEquals("""
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("DATA", "POSITION") as (
          select jt."DATA", jt.position-1
          from "Q1" q, json_expand_array(q."DATA", '$."sizes"[*]' ignore on missing ignore on empty null on null columns("DATA" json path '$', position for ordinality)) jt
        ),
        "Q3" ("DATA") as (
          select json_transform("DATA", set '$.idx' = "POSITION")
          from "Q2" q
        )
        select "DATA" from "Q3"
        --""",
        sql("[{$unwind: {path: '$sizes', includeArrayIndex: 'idx', preserveNullAndEmptyArrays: true}}]"));
  }

  /**
   * Each facet becomes its own chain of blocks starting at Q1, and Q5 collects each chain into an
   * array under a bound key. The $count field name n is bound first, then the facet keys n and
   * top, in order.
   */
  @Test
  void facet() throws Exception {
    assertEquals("""
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("DATA") as (select json { ? value count(*) } from "Q1" q having count(*) > 0),
        "Q3" ("DATA") as (
          select "DATA"
          from "Q1" q
          order by json_value("DATA", '$."a"' returning any ora_rawcompare) asc nulls first
        ),
        "Q4" ("DATA") as (
          select "DATA"
          from "Q3" q fetch first 1 rows only
        ),
        "Q5" ("DATA") as (
          select
            json_object(
              key ? value(
                select json_arrayagg(DATA order by rownum returning json) from Q2
              ),
              key ? value(
                select json_arrayagg(DATA order by rownum returning json) from Q4
              )
            returning json)
          from dual
        )
        select "DATA" from "Q5"
        -- n, n, top""",
        sql("[{$facet: {n: [{$count: 'n'}], top: [{$sort: {a: 1}}, {$limit: 1}]}}]"));
  }

  /**
   * Two boundaries give one range: a price p with 0 <= p < 100 gets the bucket key 0, and anything
   * else gets "other". That explains the binds 0, 100, 0, "other", followed by the output field
   * name names.
   */
  @Test
  void bucket() throws Exception {
    assertEquals("""
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("KEY0", "DATA") as (
          select
            json_query("DATA", '$."price"' error on error null on empty)
             as "KEY0", "DATA"
          from "Q1" q
        ),
        "Q3" ("KEY0", "ACC0") as (
          select
            case
              when "KEY0" >= treat(? as json(scalar number)) and "KEY0" < treat(? as json(scalar number)) then treat(? as json(scalar number))
              else treat(? as json(scalar string))
            end as "KEY0",
            json_query("DATA", '$."name"' error on error null on empty) as ACC0
          from "Q2" q
        ),
        "Q4" ("KEY0", "ACC0") as (
          select "KEY0",
            json_arrayagg("ACC0" returning json)
          from "Q3" q group by "KEY0"
        ),
        "Q5" ("DATA") as (
          select json {
            '_id' : "KEY0",
            ? value "ACC0"
          }
          from "Q4" q

        )
        select "DATA" from "Q5"
        -- 0, 100, 0, "other", names""",
        sql("[{$bucket: {groupBy: '$price', boundaries: [0, 100], default: 'other', output: {names: {$push: '$name'}}}}]"));
  }

  /**
   * The $out target appears as a generated TMP_ table, which text shows as TMP_x; the 1 is the
   * $match value.
   */
  @Test
  void out() throws Exception {
    assertEquals("""
        insert into "TMP_x"
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("DATA") as (
          select "DATA"
          from "Q1" q
          where json_exists("DATA", '$?(@."a" == $B0)' passing treat(? as json) as "B0" type(strict))
        )
        select
          "DATA"
        from "Q2"
        -- 1""",
        sql("[{$match: {a: 1}}, {$out: 'archive'}]"));
  }

  /**
   * Rows are matched on RESID against the hex of the source _id. whenMatched 'merge' becomes a
   * json_transform merge, and no insert branch appears for whenNotMatched 'discard'. The blank
   * line before "--" is part of the generated text.
   */
  @Test
  void merge() throws Exception {
    assertEquals("""
        merge into "archive" target using (
        with
        "Q1" ("ID", "DATA") as (select "ID", "DATA" from "TEST"."orders"),
        "Q2" ("DATA") as (
          select json_transform(
            "DATA",
            keep
              '$."a"',
              '$."_id"'
            type(strict)
          )
          from "Q1" q
        )
        select
          "DATA"
        from "Q2") source
        on (target."RESID" = HEXTORAW((json_value(source."DATA", '$._id' returning any ora_rawcompare))))
        when matched then
          update
            set
            target."DATA" = json_transform(target."DATA", merge '$' = path '$b0' passing source."DATA" as "b0")

        --""",
        sql("[{$project: {a: 1}}, {$merge: {into: 'archive', whenMatched: 'merge', whenNotMatched: 'discard'}}]"));
  }

  /**
   * An update pipeline is wrapped in an updatable view: DATA_OLD carries each stored document
   * through every block while DATA is transformed. The row set is limited by the query filter and
   * fetch next 1 rows only. The $add constant is inlined as json_scalar(1 as int), so the first
   * recorded value, 1, comes from the $eq of the query.
   */
  @Test
  void updateWithAPipeline() throws Exception {
    // The same handler, after setCollection, is passed to both the builder and text.
    MongoSodaHandler handler = CTX.getManager().getHandler("test");
    handler.setCollection("orders", null);
    AggregationUpdateBuilder builder = new AggregationUpdateBuilder(handler,
        new MongoCmdUpdate(CTX, MongoCmd.CmdType.FINDANDMODIFY), true, new AggregationUpdateOptions(null, true, true, null, false));
    // The query arrives as a {$query: ...} document, which becomes the where clause inside the
    // ROWID subquery.
    MongoStageSQL update = builder.build("orders", PipelineStage.createPipeline(BsonArray.parse(
        "[{$set: {n: {$add: ['$n', 1]}}}, {$unset: 'tmp'}]"), null), BsonDocument.parse("{$query: {a: {$eq: 1}}}"));
    assertEquals("""
        update  (with
        "Q1" ("DATA", "DATA_OLD") as (select "DATA", "DATA" "DATA_OLD" from "TEST"."orders"),
        "Q2" ("DATA", "DATA_OLD") as (
          select json_transform(
            "DATA",
            set '$tmpP0' = PATH '$."n" + $b1' ignore on empty,
            assign '$."n"' = PATH '$tmpP0' ignore on empty
            passing json_scalar(1 as int) as "b1"
            type(strict)
          ), "DATA_OLD"
          from "Q1" q
        ),
        "Q3" ("DATA", "DATA_OLD") as (
          select json_transform(
            "DATA",
            remove '$."tmp"'
            type(strict)
          ), "DATA_OLD"
          from "Q2" q
        )
        select "DATA_OLD", "DATA" from "Q3") "WCL"
        set "WCL"."DATA_OLD" = "WCL"."DATA"
        where ROWID in (select  ROWID from "TEST"."orders"
        where json_exists("DATA", '$?(@."a" == $B0)' passing treat(? as json) as "B0" type(strict)) fetch next 1 rows only)
         returning "WCL"."DATA_OLD" into ?
        -- 1, 2016""",
        text(update, handler));
  }

  /**
   * The stage is parsed as the value of key s, so a bare string such as '$limit' can be tested
   * too. Only createStage runs, without any translation, and the message must equal
   * message.get(args) exactly.
   */
  static void rejects(String stage, MongoMessage message, Object... args) {
    MongoSodaException e = assertThrows(MongoSodaException.class,
        () -> PipelineStage.createStage(BsonDocument.parse("{s: " + stage + "}").get("s"), null), stage);
    assertEquals(message.get(args), e.getMessage());
  }

  @Test
  void malformedStagesAreRejected() {
    // A stage that is a string rather than a document.
    rejects("'$limit'", MongoMessage.RR_STAGE_NOT_OBJECT);
    rejects("{$limit: 1, $skip: 1}", MongoMessage.RR_INVALID_STAGE);
    rejects("{$lookAround: {}}", MongoMessage.PSH_STAGE_NOT_SUPPORT, "$lookAround");
    // The rejected value is reported as text: "0" for $limit 0 and "1.5" for $skip 1.5.
    rejects("{$limit: 0}", MongoMessage.RR_INVALID_VALUE, "0", "$limit");
    rejects("{$skip: 1.5}", MongoMessage.RR_INVALID_VALUE, "1.5", "$skip");
    rejects("{$count: 'a.b'}", MongoMessage.RR_BAD_COUNT);
    rejects("{$sort: {a: 2}}", MongoMessage.RR_INVALID_SORT_DIR);
    rejects("{$sample: {size: -1}}", MongoMessage.RR_SAMPLE_INVALID_NUM);
    rejects("{$sample: {probability: 1}}", MongoMessage.RR_INVALID_PROBABILITY);
    rejects("{$unwind: 'sizes'}", MongoMessage.RR_INVALID_PATH);
    rejects("{$unwind: {path: '$a', preserveNullAndEmptyArrays: 1}}", MongoMessage.RR_UNW_FIELD_NOT_BOOL);
    rejects("{$lookup: {from: 'o', localField: 'a', as: 'b'}}", MongoMessage.RR_MISSING_ARGUMENT, "foreignField", "$lookup");
    rejects("{$lookup: {from: 'o', let: {x: 1}, pipeline: [], as: 'b'}}", MongoMessage.RR_LET_NOT_SUPPORTED);
    rejects("{$facet: {}}", MongoMessage.RR_FACET_EMPTY_OBJECT);
    // An error inside a $facet sub-pipeline surfaces with the inner stage's own message and
    // arguments.
    rejects("{$facet: {a: [{$limit: -1}]}}", MongoMessage.RR_INVALID_VALUE, "-1", "$limit");
    rejects("{$bucket: {groupBy: '$p', boundaries: [10, 5]}}", MongoMessage.RR_BOUNDARIES_ASC_ORDER);
    rejects("{$bucket: {groupBy: '$p', boundaries: [0, 'a']}}", MongoMessage.RR_BOUNDARIES_MULT_TYPE);
    rejects("{$bucket: {groupBy: '$p', boundaries: [0, 10], default: 5}}", MongoMessage.RR_INVALID_DEFAULT_VAL);
    rejects("{$bucket: {groupBy: '$p', boundaries: [0, 10], output: {_id: {$sum: 1}}}}", MongoMessage.RR_OUTPUT_CONTAIN_ID);
    rejects("{$replaceRoot: {newRoot: 1}}", MongoMessage.RR_BAD_NEWROOT);
    rejects("{$unset: []}", MongoMessage.RR_BAD_UNSET);
    rejects("{$set: {'a.': 1}}", MongoMessage.RR_INVALID_FIELD_NAME_END);
    rejects("{$documents: 5}", MongoMessage.RR_DOCS_INVALID_EXPR);
    rejects("{$out: {db: 'test', coll: 'c', timeseries: {}}}", MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, "timeseries", "$out");
    rejects("{$merge: {into: 'c', whenMatched: [{$set: {a: 1}}]}}", MongoMessage.RR_INVALID_MERGE_MODES);
    rejects("{$merge: {into: 'c', on: 'k'}}", MongoMessage.RR_MERRGE_ON_NOT_SUPP);
    rejects("{$collStats: {latencyStats: {}}}", MongoMessage.RR_NOT_SUP_STAGE_COLLST);
    rejects("{$collStats: {storageStats: {sample: 10}}}", MongoMessage.RR_SAMPLE_NO_ANALIZE);
    rejects("{$indexStats: {a: 1}}", MongoMessage.RR_INVALID_IND_STATS);
    rejects("{$vectorSearch: {index: 'v', path: 'e', queryVector: ['x'], limit: 5}}", MongoMessage.RR_INVALID_VECTOR);
    rejects("{$listSearchIndexes: {id: 'a', name: 'b'}}", MongoMessage.RR_ARG_COMBINATION);
    rejects("{$sql: {statement: 'select 1', inputName: 'a\"b'}}", MongoMessage.PSH_BAD_QUOT_ID);
  }

  /**
   * Only checks that the fragment appears somewhere; the full SQL is the failure message, so a
   * mismatch shows the whole statement.
   */
  static void assertHas(String fragment, String pipeline) throws Exception {
    String sql = sql(pipeline);
    assertTrue(sql.contains(fragment), sql);
  }

  @Test
  void translatorReadsEachArgumentFromItsSlot() throws Exception {
    // a format that needs a variable of its own, and onError before onNull and to
    assertHas("PATH 'parseDate($.\"d\", $tmp1)'",
        "[{$set: {d: {$dateFromString: {dateString: '$d', format: {$ifNull: ['$f', '%Y']}}}}}]");
    assertHas("then ( set '$tmp' = path '$b2')\n    else (set '$toVar' = PATH 'coalesce($b3.type, $b4)'",
        "[{$set: {i: {$convert: {input: '$a', to: 'int', onError: {$ifNull: ['$x', 0]}, onNull: 0}}}}]");
    assertHas("PATH 'toDecimal($tmp1)'", "[{$set: {d: {$toDecimal: '$a'}}}]");
    assertHas("then (set '$tmp' = PATH '$b2')\n     end\n",
        "[{$set: {s: {$switch: {branches: [{case: {$eq: ['$a', 1]}, then: 'one'}]}}}}]");
    // a field that cannot be translated fails its stage, nested in an object as well
    for (String stage : List.of("$project", "$set")) {
      // The unsupported operator sits two levels down, under a and then b, yet both stages still
      // fail with the operator's name.
      MongoSodaException e = assertThrows(MongoSodaException.class,
          () -> sql("[{" + stage + ": {a: {b: {$stdDevPop: '$x'}}}}]"));
      assertEquals(MongoMessage.PSH_OP_NOT_SUPPORT.get("$stdDevPop"), e.getMessage());
    }
  }

  /**
   * A $first after a $sort orders the group by the sort key taken from the document. When the
   * $sort comes after the group, $last falls back to rownum of Q1.
   */
  @Test
  void firstAndLastTakeTheOrderOfThePrecedingSort() throws Exception {
    assertHas("json_query(\"DATA\", '$.\"k\"' error on error null on empty), '$' returning any ora_rawcompare\n    ) K1\n  from \"Q2\"",
        "[{$sort: {k: 1}}, {$group: {_id: '$b', f: {$first: '$c'}}}]");
    assertHas("rownum K1\n  from \"Q1\"", "[{$group: {_id: '$b', f: {$last: '$c'}}}, {$sort: {k: 1}}]");
  }

  @Test
  void decimalAveragesStayDecimal() throws Exception {
    // An average over decimals is cast back with "as decimal" when the type flag TYPD0 is 2.
    assertHas("when \"TYPD0\" = 2 then\n        json_scalar(\"ACC0\" as decimal)", "[{$group: {_id: null, a: {$avg: '$x'}}}]");
  }

  @Test
  void otherStages() throws Exception {
    // A probability of 0.25 becomes the percentage in sample(25), since 0.25 × 100 = 25.
    assertHas("select \"DATA\" from \"Q1\" sample(25)\n", "[{$sample: {probability: 0.25}}]");
    // A size of Infinity orders every row by dbms_random.value with no row limit.
    assertHas("    order by dbms_random.value\n  )\n)\nselect", "[{$sample: {size: Infinity}}]");
    // the block of a $sample has no ID column, so a filter on _id that follows reads the document
    assertHas(") where rownum <= treat(? as json(scalar number))\n),\n\"Q3\" (\"DATA\") as (\n  select \"DATA\"\n  from \"Q2\" q\n"
        + "  where json_exists(\"DATA\", '$?(@.\"_id\" == $B0)'", "[{$sample: {size: 2}}, {$match: {_id: 'a'}}]");
    // the filter's values are bound before the keys, as their "?"s stand in the text
    assertHas("type(strict)) and \"ID\" in (?)\n)\nselect \"DATA\" from \"Q2\"\n-- \"A\", k1", "[{$match: {_id: 'k1', status: 'A'}}]");
    // Without localField and foreignField, the correlated subquery has no where clause, which
    // leaves an empty line in its place.
    assertHas("json [\n      select f.\"DATA\"\n      from \"Q3\" f\n\n    ]", "[{$lookup: {from: 'orders', pipeline: [{$project: {a: 1}}], as: 'j'}}]");
    // A $documents literal is built inline in a path expression, with its value 1 passed as b1.
    assertHas("PATH 'newArray(newObject(\"a\", $b1))'", "[{$unionWith: {coll: 'orders', pipeline: [{$documents: [{a: 1}]}]}}]");
    // The statement text is placed as written after a block named by inputName, and its binds,
    // here [7], are listed as "-- 7".
    assertHas("\"X\" (\"DATA\") as (\n  select \"DATA\"\n  from \"Q1\" q\n),\n\"Q3\" (\"DATA\") as (select DATA from X where n = ?\n)"
        + "\nselect \"DATA\" from \"Q3\"\n-- 7", "[{$sql: {statement: 'select DATA from X where n = ?', inputName: 'X', binds: [7]}}]");
    // The empty $addFields and the $unset end up in one json_transform, which removes _id before
    // a.
    assertHas("json_transform(\n    \"DATA\", remove '$.\"_id\"',\n    remove '$.\"a\"'\n", "[{$addFields: {}}, {$unset: ['a', '_id']}]");
  }

  /**
   * $unionWith appends the three sample documents to themselves, giving six rows. Skipping 5
   * leaves only the sixth row, o3, so a single next() is checked.
   */
  @Test
  void runsOnTheDatabase() throws Exception {
    MongoSodaHandler handler = CTX.getManager().getHandler("test");
    // the last of the sample documents o1, o2, o3, twice
    MongoStageSQL stage = build("[{$unionWith: 'orders'}, {$skip: 5}]");
    List<String> hooks = new ArrayList<>();
    // onPrepare receives the stage, whose handler reports the collection "orders". The hook list
    // then shows prepare before success.
    stage.setOnPrepare(s -> hooks.add("prepare " + s.getHandler().getCollection()));
    stage.setOnSuccess(s -> hooks.add("success"));
    // try-with-resources closes the result set and then the statement.
    try (PreparedStatement stmt = stage.execute(handler, CTX); ResultSet rs = stmt.getResultSet()) {
      assertTrue(rs.next());
      BasicOutputBuffer bson = new BasicOutputBuffer();
      // The binary JSON bytes of column 1 are replayed as events into a BSON writer, so the row
      // can be compared as a RawBsonDocument.
      BsonOsonCodecFactory.writeEvents(CTX.getJsonFactory().createJsonBinaryParser(
          ByteBuffer.wrap(rs.getObject(1, OracleJsonDatum.class).shareBytes())), new BsonBinaryWriter(bson), true);
      assertEquals(BsonDocument.parse("{_id: 'o3', item: 'pad', qty: 8, status: 'A'}"), new RawBsonDocument(bson.toByteArray()));
    }
    assertEquals(List.of("prepare orders", "success"), hooks);
  }
}
