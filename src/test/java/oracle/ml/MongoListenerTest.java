/*
 * Starts the whole server with the shipped configuration plus a command-log path, then uses the
 * official MongoDB driver against the wire-protocol port taken from the MongoServer bean. The
 * server, client and database are shared by the tests, and some tests change test.orders: one
 * deletes o3, and another deletes o1 inside a transaction that it then aborts. opMsg and send
 * write hand-built OP_MSG commands on a raw socket, which lets a test set session fields itself
 * and read cursor fields from the reply. The change-stream test starts a second server over a
 * database of its own and stops it in a finally block.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.OperationType;

import oracle.dbtools.entrypoint.TestServer;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.io.BasicOutputBuffer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wire-protocol listener as Main starts it with the shipped conf/ (on free ports) and a command
 * log, asked by the official driver: the sample collection test.orders holds o1, o2 and o3.
 */
class MongoListenerTest {

  /**
   * Shared by all the tests, and only ever stopped in stop().
   */
  static Server server;
  /**
   * The listener bean of the running server. It gives the port, and tests look up open cursors in
   * it by id.
   */
  static MongoServer mongo;
  /**
   * One driver client for all the tests, closed before the server stops.
   */
  static MongoClient client;
  /**
   * Lives inside the temporary conf directory, so each run begins with no log file.
   */
  static Path accessLog;

  @BeforeAll
  static void start(@TempDir Path conf) throws Exception {
    // The log path is passed to the server as a key=value setting.
    accessLog = conf.resolve("mongo_access.log");
    server = TestServer.start(conf, "mongo.access.log=" + accessLog);
    mongo = server.getBean(MongoServer.class);
    client = MongoClients.create("mongodb://localhost:" + mongo.getPort());
  }

  @AfterAll
  static void stop() throws Exception {
    // The client is closed first so the server is not stopped while the client is still connected.
    client.close();
    server.stop();
  }

  /**
   * Collects the _id values in the order the cursor returns them.
   */
  static List<Object> ids(Iterable<Document> docs) {
    List<Object> ids = new ArrayList<>();
    docs.forEach(doc -> ids.add(doc.get("_id")));
    return ids;
  }

  @Test
  void driverAggregatesDeletesAndReadsErrorCodes() {
    MongoDatabase db = client.getDatabase("test");
    MongoCollection<Document> orders = db.getCollection("orders");
    // containsAll, because the listing may name databases other than these two.
    assertTrue(client.listDatabaseNames().into(new ArrayList<>()).containsAll(List.of("test", "admin")));
    // one document a batch: the rest come by getMore
    assertEquals(List.of("o1", "o2", "o3"), ids(orders.aggregate(List.of()).batchSize(1)));
    // Skipping one and then limiting to one leaves the second document, o2.
    assertEquals(Document.parse("{_id: 'o2', item: 'ink', qty: 2, status: 'B'}"),
        orders.aggregate(List.of(Aggregates.skip(1), Aggregates.limit(1))).first());
    long open;
    try (MongoCursor<Document> cursor = orders.aggregate(List.of()).batchSize(1).cursor()) {
      cursor.next();
      // With a batch size of 1, one document is still left, so the server keeps the cursor under
      // this id.
      open = cursor.getServerCursor().getId();
      assertNotEquals(null, mongo.getCursor(open));
      // the request that stored it has let go of it
      assertTrue(mongo.getCursor(open).getLock(0));
    }
    // closed by killCursors
    assertNull(mongo.getCursor(open));

    // a filter of _id alone deletes by key: json_exists, which a filter on other fields takes, is not in H2
    assertEquals(1, orders.deleteOne(Filters.eq("_id", "o3")).getDeletedCount());
    // The order of the remaining documents is kept after o3 is deleted.
    assertEquals(List.of("o1", "o2"), ids(orders.aggregate(List.of())));

    // An unknown pipeline stage is refused with PSH_STAGE_NOT_SUPPORT, and the stage name is
    // placed in the message.
    MongoCommandException e = assertThrows(MongoCommandException.class,
        () -> orders.aggregate(List.of(new Document("$lookAround", 1))).first());
    assertEquals(MongoMessage.PSH_STAGE_NOT_SUPPORT.getKey(), e.getErrorCode());
    assertEquals(MongoMessage.PSH_STAGE_NOT_SUPPORT.get("$lookAround"), e.getErrorMessage());
    // a $project that takes out _id changes the command, which comes off the wire immutable: its SQL reaches the stand-in
    String project = assertThrows(MongoCommandException.class,
        () -> orders.aggregate(List.of(Aggregates.project(Projections.excludeId()))).first()).getErrorMessage();
    // The error text starts with the statement, which shows that the exclusion became a remove of
    // $._id.
    assertTrue(project.startsWith("The database stand-in has no answer for: with") && project.contains("remove '$.\"_id\"'"),
        project);
    // An unknown command name gives EX_BAD_COMMAND.
    assertEquals(MongoMessage.EX_BAD_COMMAND.getKey(),
        assertThrows(MongoCommandException.class, () -> db.runCommand(new Document("nosuch", 1))).getErrorCode());
  }

  /** An OP_MSG whose body is the command. */
  static byte[] opMsg(String command) {
    BasicOutputBuffer msg = new BasicOutputBuffer();
    // The header's int32 fields in wire-protocol order: message length, request id, response-to,
    // the OP_MSG opcode 2013, and then the flag bits.
    for (int field : new int[] {0, 7, 0, 2013, 0}) {
      msg.writeInt32(field);
    }
    // Section kind 0 marks the document that follows as the message body.
    msg.writeByte(0);
    MongoOp.writeDocument(msg, BsonDocument.parse(command));
    return MongoOp.end(msg);
  }

  /**
   * Writes one message and reads one reply on the same socket, so the commands sent over a socket
   * run strictly one after another.
   */
  static BsonDocument send(Socket socket, String command) throws Exception {
    socket.getOutputStream().write(opMsg(command));
    return MongoOp.read(new DataInputStream(socket.getInputStream())).getCommand();
  }

  @Test
  void aSessionTransactionSeesItsDeleteUntilItIsAborted() throws Exception {
    // The string closes the command's outer brace, so every command passed with it leaves that
    // brace off. The same lsid and txnNumber tie all three commands to one transaction.
    String txn = ", $db: 'test', autocommit: false, txnNumber: {$numberLong: '1'},"
        + " lsid: {id: {$binary: {base64: 'AAECAwQFBgcICQoLDA0ODw==', subType: '04'}}}}";
    // A raw socket, so the test controls the session fields itself instead of relying on the
    // driver's session handling.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), mongo.getPort())) {
      assertEquals(1, send(socket, "{delete: 'orders', deletes: [{q: {_id: 'o1'}, limit: 1}], startTransaction: true"
          + txn).getInt32("n").getValue());
      // Runs inside the same transaction, so the delete that is not yet committed already hides
      // o1.
      BsonArray batch = send(socket, "{aggregate: 'orders', pipeline: [], cursor: {}" + txn)
          .getDocument("cursor").getArray("firstBatch");
      assertFalse(batch.contains(BsonDocument.parse("{_id: 'o1', item: 'pen', qty: 5, status: 'A'}")), batch.toString());
      // Aborting the transaction gives ok 1.0.
      assertEquals(1.0, send(socket, "{abortTransaction: 1" + txn).getDouble("ok").getValue());
    }
    // Read outside the session after the abort, o1 is back.
    assertTrue(ids(client.getDatabase("test").getCollection("orders").aggregate(List.of())).contains("o1"));
  }

  @Test
  void commandLogKeepsTheAllowListAndRedactsTheRest() throws Exception {
    // json_exists, which the $match takes, is not in H2: the command fails, and is logged all the same
    assertThrows(MongoCommandException.class, () -> client.getDatabase("test").getCollection("orders").aggregate(
        List.of(Aggregates.match(Document.parse("{status: 'A', qty: {$gt: 5}, item: 'A'}")), Aggregates.limit(5))).first());
    // Allow-listed keys stay as they are, while other names and values become numbered tokens.
    // Equal values share a token, so 'A' is S1 twice and 5 is I3 twice. A single counter runs
    // across names and values alike.
    String line = " req={\"aggregate\":\"orders\",\"pipeline\":[{\"$match\":{\"S0\":\"S1\",\"S2\":{\"$gt\":\"I3\"},"
        + "\"S4\":\"S1\"}},{\"$limit\":\"I3\"}]} cmd=aggregate db=test coll=orders";
    // Only the end of the line is matched, so its leading part is not checked. The whole log is
    // shown if the match fails.
    assertTrue(Files.readAllLines(accessLog).stream().anyMatch(l -> l.endsWith(line)), Files.readString(accessLog));
  }

  @Test
  void updatesTakeAPipeline() {
    MongoCollection<Document> orders = client.getDatabase("test").getCollection("orders");
    // json_transform, which the statement takes, is not in H2
    String update = assertThrows(MongoWriteException.class, () -> orders.updateOne(Filters.eq("_id", "o1"),
        List.of(Aggregates.set(new Field<>("n", 1))))).getError().getMessage();
    // The message carries the statement, which copies DATA into DATA_OLD for the rows picked by
    // ROWID.
    assertTrue(update.startsWith("The database stand-in has no answer for: update  (with") && update.contains(
        "set \"WCL\".\"DATA_OLD\" = \"WCL\".\"DATA\"\nwhere ROWID in (select  ROWID from \"TEST\".\"orders\""), update);
    String returning = assertThrows(MongoCommandException.class, () -> orders.findOneAndUpdate(new Document(),
        List.of(Aggregates.set(new Field<>("n", 1))), new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER)))
        .getErrorMessage();
    // With ReturnDocument.AFTER, the statement gets a returning clause with an out-bind.
    assertTrue(returning.contains("returning \"WCL\".\"DATA_OLD\" into ?"), returning);
    MongoWriteException operators = assertThrows(MongoWriteException.class,
        () -> orders.updateOne(Filters.eq("_id", "o1"), Updates.set("n", 1)));
    // An update given as operators rather than as a pipeline is refused, and $set is named in the
    // message.
    assertEquals(MongoMessage.RR_UNSUPPORTED_OPER.get("$set"), operators.getError().getMessage());
  }

  @Test
  void searchIndexOnANewCollection() {
    MongoDatabase db = client.getDatabase("test");
    // The vectors collection does not exist before this command.
    Document create = Document.parse("{createSearchIndexes: 'vectors', indexes: [{name: 'v', type: 'vectorSearch',"
        + " definition: {preview: true, fields: [{type: 'vector', path: 'embedding', similarity: 'cosine'}]}}]}");
    assertEquals(1.0, db.runCommand(create).getDouble("ok"));
    // the index is kept: another of that name is refused
    assertEquals(67, assertThrows(MongoCommandException.class, () -> db.runCommand(create)).getErrorCode());
  }

  @Test
  void outWritesANewCollection() {
    MongoDatabase db = client.getDatabase("test");
    MongoCollection<Document> orders = db.getCollection("orders");
    // the documents go to a temporary native collection, which is then renamed
    orders.aggregate(List.of(Aggregates.out("archive"))).toCollection();
    assertEquals(orders.aggregate(List.of()).into(new ArrayList<>()),
        db.getCollection("archive").aggregate(List.of()).into(new ArrayList<>()));
  }

  /**
   * The URL setting points this second server at a database of its own, seeded the same way, so
   * its deletes leave the shared server's orders alone.
   */
  @Test
  void aStreamSeesAnotherClientsDeletesAndResumesAfterAChange(@TempDir Path conf) throws Exception {
    // a database of its own, whose documents the other tests keep
    Server watched = TestServer.start(conf, "pool.default.url=jdbc:standin:watched;seed=standin/ml.sql,conf/orders.sql");
    String uri = "mongodb://localhost:" + watched.getBean(MongoServer.class).getPort();
    // The deletes come from a second client, so the watcher sees changes made on another
    // connection. The raw socket reads the opening token from the reply.
    try (MongoClient watcher = MongoClients.create(uri); MongoClient writer = MongoClients.create(uri);
         Socket socket = new Socket(InetAddress.getLoopbackAddress(), watched.getBean(MongoServer.class).getPort())) {
      MongoCollection<Document> orders = watcher.getDatabase("test").getCollection("orders");
      MongoCollection<Document> written = writer.getDatabase("test").getCollection("orders");
      // a stream opened without a token: its first reply's empty batch comes with the position of the log's end
      BsonDocument opened = send(socket, "{aggregate: 'orders', pipeline: [{$changeStream: {}}], cursor: {}, $db: 'test'}")
          .getDocument("cursor").getDocument("postBatchResumeToken");
      ChangeStreamDocument<Document> first;
      try (MongoChangeStreamCursor<ChangeStreamDocument<Document>> stream = orders.watch().cursor()) {
        // tryNext returns null rather than blocking when there is no event yet.
        assertNull(stream.tryNext());
        written.deleteOne(Filters.eq("_id", "o3"));
        written.deleteOne(Filters.eq("_id", "o2"));
        // Events come in delete order, and each one's document key holds only _id.
        first = stream.tryNext();
        assertEquals(OperationType.DELETE, first.getOperationType());
        assertEquals(BsonDocument.parse("{_id: 'o3'}"), first.getDocumentKey());
        assertEquals(BsonDocument.parse("{_id: 'o2'}"), stream.tryNext().getDocumentKey());
        assertNull(stream.tryNext());
      }
      // Resuming after the first event's token skips that event, so only o2 follows.
      try (MongoChangeStreamCursor<ChangeStreamDocument<Document>> resumed
               = orders.watch().resumeAfter(first.getResumeToken()).cursor()) {
        assertEquals(BsonDocument.parse("{_id: 'o2'}"), resumed.tryNext().getDocumentKey());
        assertNull(resumed.tryNext());
      }
      // The token was taken before either delete, so resuming from it replays o3 first.
      try (MongoChangeStreamCursor<ChangeStreamDocument<Document>> resumed = orders.watch().resumeAfter(opened).cursor()) {
        assertEquals(BsonDocument.parse("{_id: 'o3'}"), resumed.tryNext().getDocumentKey());
      }
    } finally {
      // Stops the second server even when an assertion fails, since it is not part of the shared
      // setup that stop() tears down.
      watched.stop();
    }
  }
}
