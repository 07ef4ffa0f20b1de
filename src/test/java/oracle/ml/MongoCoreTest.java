package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import oracle.sql.json.OracleJsonValue;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonValue;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/** The core of the document-store API on the database stand-in (seeded with standin/ml.sql). */
class MongoCoreTest {

  static final MongoContext CTX = new MongoContext(new MongoSharedServices(new MongoConfiguration(Map.of()),
      "jdbc:standin:mlcore;seed=standin/ml.sql"), new MongoServer(), null, true, 0);

  static MongoSodaHandler orders() throws Exception {
    MongoSodaHandler handler = CTX.getManager().getHandler("test");
    assertTrue(handler.setCollection("orders", null));
    return handler;
  }

  static void insert(MongoSodaHandler handler, BsonDocument doc) throws Exception {
    try (PreparedStatement stmt = handler.getConnection().prepareStatement(
        "insert into TEST.\"orders\" (\"ID\", \"DATA\") values (?, ?)")) {
      stmt.setString(1, BsonJsonUtils.extractKey(doc));
      stmt.setObject(2, handler.bsonToOsonDocument(doc, null, true).getContentAs(OracleJsonValue.class), 2016);
      stmt.executeUpdate();
    }
  }

  static BsonDocument delete(String coll, String deletes) throws Exception {
    MongoCmdDelete cmd = new MongoCmdDelete(CTX);
    cmd.executeCmd("test", BsonDocument.parse("{delete: '" + coll + "', deletes: " + deletes + "}"), null);
    return cmd.getResponse().getBody();
  }

  @Test
  void deleteByKeyAndFromAMissingCollection() throws Exception {
    ObjectId id = new ObjectId();
    insert(orders(), new BsonDocument("_id", new BsonObjectId(id)).append("qty", new org.bson.BsonInt32(3)));
    insert(orders(), BsonDocument.parse("{_id: 'k2', qty: 9}"));
    assertEquals(BsonDocument.parse("{n: 2, ok: 1.0}"), delete("orders",
        "[{q: {_id: {$oid: '" + id.toHexString() + "'}}, limit: 1}, {q: {_id: 'k2'}, limit: 0}, {q: {_id: 'k3'}, limit: 1}]"));
    assertEquals(BsonDocument.parse("{n: 0, ok: 1.0}"), delete("nosuch", "[{q: {_id: 'k2'}, limit: 1}]"));
    MongoSodaException e = assertThrows(MongoSodaException.class, () -> delete("orders", "[{q: {}, limit: 2}]"));
    assertEquals(MongoMessage.RR_INVALID_VALUE.getKey(), e.getCode());
  }

  @Test
  void metadataIsReadFromTheCatalog() throws Exception {
    MongoSodaHandler handler = orders();
    assertEquals(List.of("TEST", "orders", "ID", "VARCHAR2", "EMBEDDED_OID", "DATA"),
        List.of(handler.getDBObjectSchemaName(), handler.getDbObjectName(), handler.getKeyColumnName(),
            handler.getKeyColumnType(), handler.getKeyAssignmentMethod(), handler.getContentColumnName()));
    assertTrue(handler.isCollectionJson23());
    assertFalse(handler.isCollectionNative() || handler.isCollectionDualvBasedOrMatColumn());
    assertFalse(handler.setCollection("missing", null));
    assertFalse(handler.isCollectionExists());

    handler.createCollection("made", null);
    assertTrue(handler.setCollection("made", null));
    assertTrue(handler.isNativeCollectionTable() && handler.isCollectionDualvBasedOrMatColumn());
    assertEquals("RESID", handler.getKeyColumnName());
    handler.dropCollection("made");
    assertFalse(handler.setCollection("made", null));
    assertEquals(List.of("test"), new MongoServer().getDatabaseNames(
        new MongoSharedServices(null, "jdbc:standin:mlcore"), null));
  }

  @Test
  void bsonConvertsToBinaryJsonAndBack() throws Exception {
    BsonDocument doc = BsonDocument.parse("{_id: 'conv', i: 5, l: {$numberLong: '1099511627776'}, d: 1.5,"
        + " m: {$numberDecimal: '1.25'}, s: 'x', b: true, n: null, o: {$oid: '5f0c9b7e1c9d440000a1b2c3'},"
        + " t: {$date: '2024-05-01T10:00:00.123Z'}, bin: {$binary: {base64: 'AQI=', subType: '00'}},"
        + " a: [1, {x: 'y'}, []], e: {}}");
    MongoSodaHandler handler = orders();
    insert(handler, doc);
    MongoCursor cursor = handler.lockDocuments("conv", null, null, 0, 1, true, null);
    assertEquals(doc, cursor.next());
    assertEquals("conv", cursor.getLastKey());
    assertNull(cursor.next());
    cursor.close();
    assertEquals(1, handler.deleteDocument("conv"));
  }
}
