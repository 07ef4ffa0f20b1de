/*
 * Runs document-store commands, filter rewriting and BSON conversion directly in process against a
 * MongoContext, with no network. CTX is one shared context over a database seeded with
 * standin/ml.sql and conf/orders.sql; FilterToSqlTest also uses it. The orders() and delete()
 * helpers are the way in for most checks: orders() binds a handler to test.orders, and delete()
 * runs a delete command and returns its reply body. The ordered-delete test builds a context over
 * a database of its own, so its deletes leave the shared orders untouched.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.junit.jupiter.api.Test;

/** The core of the document-store API on the database stand-in (seeded with standin/ml.sql and conf/orders.sql). */
class MongoCoreTest {

  /**
   * The shared context. Its database is named by the JDBC URL, which seeds ml.sql and then
   * orders.sql.
   */
  static final MongoContext CTX = new MongoContext(new MongoSharedServices(new MongoConfiguration(Map.of()),
      "jdbc:standin:mlcore;seed=standin/ml.sql,conf/orders.sql"), new MongoServer(), null, true, 0);

  /**
   * setCollection returns true only when the collection exists. The handler has to be bound before
   * its collection methods are called.
   */
  static MongoSodaHandler orders() throws Exception {
    MongoSodaHandler handler = CTX.getManager().getHandler("test");
    assertTrue(handler.setCollection("orders", null));
    return handler;
  }

  /**
   * The collection name and the deletes array are put into the command text as they are, so
   * deletes must be valid extended JSON. A spec the command rejects throws instead of returning a
   * body.
   */
  static BsonDocument delete(String coll, String deletes) throws Exception {
    MongoCmdDelete cmd = new MongoCmdDelete(CTX);
    cmd.executeCmd("test", BsonDocument.parse("{delete: '" + coll + "', deletes: " + deletes + "}"), null);
    return cmd.getResponse().getBody();
  }

  @Test
  void deleteByKeyAndFromAMissingCollection() throws Exception {
    // the sample documents o1, o2, o3: o2 by its key, then the first one read (o1), no k3
    assertEquals(BsonDocument.parse("{n: 2, ok: 1.0}"), delete("orders",
        "[{q: {_id: 'o2'}, limit: 0}, {q: {}, limit: 1}, {q: {_id: 'k3'}, limit: 1}]"));
    // Only o3 remains after the three specs above. The cursor reports its key through getLastKey
    // and returns null once it runs out.
    MongoCursor cursor = orders().lockDocuments(null, null, null, 0, 0, false, null);
    assertEquals(BsonDocument.parse("{_id: 'o3', item: 'pad', qty: 8, status: 'A'}"), cursor.next());
    assertEquals("o3", cursor.getLastKey());
    assertNull(cursor.next());
    cursor.close();
    // Deleting from a collection that does not exist is not an error: it only reports n of 0.
    assertEquals(BsonDocument.parse("{n: 0, ok: 1.0}"), delete("nosuch", "[{q: {_id: 'k2'}, limit: 1}]"));
    // Any limit other than 0 or 1 fails the whole command with RR_INVALID_VALUE.
    MongoSodaException e = assertThrows(MongoSodaException.class, () -> delete("orders", "[{q: {}, limit: 2}]"));
    assertEquals(MongoMessage.RR_INVALID_VALUE.getKey(), e.getCode());
  }

  @Test
  void anOrderedDeleteStopsAtItsFirstFailingSpec() throws Exception {
    // A context and database of its own, so this test cannot remove the o3 document that the
    // shared context's tests expect.
    MongoContext ctx = new MongoContext(new MongoSharedServices(new MongoConfiguration(Map.of()),
        "jdbc:standin:mlordered;seed=standin/ml.sql,conf/orders.sql"), new MongoServer(), null, true, 0);
    MongoCmdDelete cmd = new MongoCmdDelete(ctx);
    // The first spec's filter is invalid, so the ordered delete stops there and the o3 spec is
    // never run. The failure goes into the reply, which reports n of 0.
    cmd.executeCmd("test", BsonDocument.parse("{delete: 'orders', deletes: [{q: {_id: {$bad: 1}}, limit: 1},"
        + " {q: {_id: 'o3'}, limit: 1}]}"), null);
    assertEquals(0, cmd.getResponse().getBody().getInt32("n").getValue());
  }

  @Test
  void aNegativeDecimalZeroTranscodes() throws Exception {
    // A negative decimal zero has to stay a DECIMAL in the stored OSON rather than turn into
    // another numeric type.
    OracleJsonValue stored = orders().bsonToOsonDocument(BsonDocument.parse("{_id: 'z', z: {$numberDecimal: '-0'}}"),
        null, true).getContentAs(OracleJsonValue.class);
    assertEquals(OracleJsonValue.OracleJsonType.DECIMAL, stored.asJsonObject().get("z").getOracleJsonType());
  }

  /**
   * Parses the filter and builds the options on each call, so a single builder can be reused
   * across cases.
   */
  static BsonDocument rewrite(String filter, FilterRewriteOptions.Builder options) throws MongoSodaException {
    return MongoSodaFilter.rewrite(BsonDocument.parse(filter), options.build());
  }

  @Test
  void filterAndSortRewrittenToQueryByExample() throws Exception {
    MongoAccessLog.RequestLog log = new MongoAccessLog.RequestLog();
    // The log records the name of each rewrite applied. Version 23 with idRewrite on is what turns
    // _id into $id.
    FilterRewriteOptions.Builder db23 = new FilterRewriteOptions.Builder().idRewrite(true).dbMajorVersion(23).writer(log);
    BsonDocument qbe = rewrite("{_id: {$in: [{$oid: '5f0c9b7e1c9d440000a1b2c3'}, 'k2']}, qty: {$gt: 5}, s: 'A',"
        + " $or: [{a: {$exists: 0}}, {b: {$type: ['string', 16]}}], $nor: [{c: {$ne: null}}], d: null,"
        + " tags: {$all: ['t1'], $size: 1}, items: {$elemMatch: {n: {$gte: 2}}}, name: {$regex: '^ab', $options: 'si'},"
        + " code: {$not: /z$/}, ref: {$oid: '5f0c9b7e1c9d440000a1b2c3'}}", db23);
    // A bare value becomes $eq, and $exists 0 becomes false. The number 16 in a $type list becomes
    // 'number', and $nor becomes $not over $or. $ne null gains $exists true, and d: null becomes
    // missing-or-null inside an appended $and. $elemMatch turns into an items[*] path, and the s
    // flag of $options becomes n in $flags.
    assertEquals(BsonDocument.parse("{$id: ['5f0c9b7e1c9d440000a1b2c3', 'k2'], qty: {$gt: 5}, s: {$eq: 'A'},"
        + " $or: [{a: {$exists: false}}, {b: {$type: ['string', 'number']}}],"
        + " $not: {$or: [{c: {$exists: true, $ne: null}}]}, tags: {$all: ['t1'], $size: 1},"
        + " 'items[*]': {n: {$gte: 2}}, name: {$regex: '^ab', $flags: 'in'}, code: {$not: {$regex: 'z$'}},"
        + " ref: {$eq: {$oid: '5f0c9b7e1c9d440000a1b2c3'}}, $and: [{$or: [{d: {$exists: false}}, {d: {$eq: null}}]}]}"),
        qbe);
    // Rewrites are logged in the order they were applied, joined by commas.
    assertEquals("rewrite=$id,$type,$nor,null,$elemMatch,$regex", log.toString());
    // Before version 23 (and in a duality view) an ObjectId is its hex digits; without idRewrite _id stays a field.
    assertEquals(BsonDocument.parse("{_id: {$eq: '5f0c9b7e1c9d440000a1b2c3'}}"),
        rewrite("{_id: {$oid: '5f0c9b7e1c9d440000a1b2c3'}}", new FilterRewriteOptions.Builder().dbMajorVersion(21)));
    // The filter and sort are wrapped as $query and $orderby, and the double -1.0 becomes the
    // integer -1.
    assertEquals(BsonDocument.parse("{$query: {a: {$eq: 1}}, $orderby: {a: 1, 'b.c': -1}}"),
        MongoCmdDml.combineFilterSort(BsonDocument.parse("{a: {$eq: 1}}"), BsonDocument.parse("{a: 1, 'b.c': -1.0}"),
            null, true));
    // A sort value of 2 and a sort path with a numeric step are each refused with their own code.
    for (String[] bad : new String[][] {{"{a: 2}", "3040"}, {"{'a.0': 1}", "3091"}}) {
      assertEquals(Integer.parseInt(bad[1]), assertThrows(MongoSodaException.class,
          () -> MongoCmdDml.combineFilterSort(null, BsonDocument.parse(bad[0]), null, true)).getCode());
    }
    // Each unsupported filter has its own error code. bad[0] is passed as the assertion message so
    // a failure shows which case broke.
    for (String[] bad : new String[][] {{"{a: {$regex: 'x', $options: 'q'}}", "3138"}, {"{a: {$regex: '('}}", "3077"},
        {"{$where: 'x'}", "3038"}, {"{a: {$type: 'regex'}}", "4561"}, {"{a: {$in: 1}}", "3016"}}) {
      assertEquals(Integer.parseInt(bad[1]), assertThrows(MongoSodaException.class,
          () -> rewrite(bad[0], db23)).getCode(), bad[0]);
    }
  }

  @Test
  void metadataIsReadFromTheCatalog() throws Exception {
    MongoSodaHandler handler = orders();
    // For orders, every one of these names comes from the catalog.
    assertEquals(List.of("TEST", "orders", "ID", "VARCHAR2", "EMBEDDED_OID", "DATA"),
        List.of(handler.getDBObjectSchemaName(), handler.getDbObjectName(), handler.getKeyColumnName(),
            handler.getKeyColumnType(), handler.getKeyAssignmentMethod(), handler.getContentColumnName()));
    assertTrue(handler.isCollectionJson23());
    assertFalse(handler.isCollectionNative() || handler.isCollectionDualvBasedOrMatColumn());
    // Binding to a missing collection returns false, and the handler then reports that the
    // collection does not exist.
    assertFalse(handler.setCollection("missing", null));
    assertFalse(handler.isCollectionExists());

    // A newly created collection is a native table whose key column is RESID, unlike orders.
    handler.createCollection("made", null);
    assertTrue(handler.setCollection("made", null));
    assertTrue(handler.isNativeCollectionTable() && handler.isCollectionDualvBasedOrMatColumn());
    assertEquals("RESID", handler.getKeyColumnName());
    // After the drop, the name can no longer be bound.
    handler.dropCollection("made");
    assertFalse(handler.setCollection("made", null));
    // A MongoServer built over the same database, without the seed parameter, lists only the test
    // database.
    assertEquals(List.of("test"), new MongoServer().getDatabaseNames(
        new MongoSharedServices(null, "jdbc:standin:mlcore"), null));
  }

  @Test
  void bsonConvertsToBinaryJsonAndBack() throws Exception {
    // Holds one value of each BSON type the round trip has to keep, including a long, a decimal,
    // an ObjectId, a date, binary data, a nested array and an empty document.
    BsonDocument doc = BsonDocument.parse("{_id: 'conv', i: 5, l: {$numberLong: '1099511627776'}, d: 1.5,"
        + " m: {$numberDecimal: '1.25'}, s: 'x', b: true, n: null, o: {$oid: '5f0c9b7e1c9d440000a1b2c3'},"
        + " t: {$date: '2024-05-01T10:00:00.123Z'}, bin: {$binary: {base64: 'AQI=', subType: '00'}},"
        + " a: [1, {x: 'y'}, []], e: {}}");
    // as a document goes to the database and comes back from it
    OracleJsonValue stored = orders().bsonToOsonDocument(doc, null, true).getContentAs(OracleJsonValue.class);
    // The stored value is written out as binary OSON, parsed back, and its events are written to a
    // BSON buffer. That buffer has to equal the original document.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OracleJsonGenerator gen = CTX.getJsonFactory().createJsonBinaryGenerator(bytes);
    gen.write(stored);
    gen.close();
    BasicOutputBuffer bson = new BasicOutputBuffer();
    BsonOsonCodecFactory.writeEvents(CTX.getJsonFactory().createJsonBinaryParser(ByteBuffer.wrap(bytes.toByteArray())),
        new BsonBinaryWriter(bson), true);
    assertEquals(doc, new RawBsonDocument(bson.toByteArray()));
  }
}
