package oracle.ml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

public class MongoCommandLogger {

  private static int MAX_CMD_LOG_LENGTH =
      Integer.parseInt(System.getProperty("oracle.ml.MAX_CMD_LOG_LENGTH", "2000"));

  private static final long REQUEST_LOG_INTERVAL =
      Long.getLong("oracle.ml.REQUEST_LOG_INTERVAL", 60000);
  private static final int REQUEST_LOG_COUNT =
      Integer.getInteger("oracle.ml.LOG_COUNT", 1000);

  private static Set<String> ALLOW_LIST = new HashSet<>();
  // The two parts, startTs & count, are CAS'ed together as a single LogWindow instance.
  AtomicReference<LogWindow> logWindow = new AtomicReference<>(
      new LogWindow(-1,0));

  static {
    // Load the allow list
    try (InputStream is = MongoCmdStartup.class.getClassLoader()
            .getResourceAsStream("oracle/ml/allowlist.txt");
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(isr)) {

      String line;

      while ((line = br.readLine()) != null) {
        // Lines are added verbatim, without trimming, and lookups are exact matches, so a stray
        // space makes an entry never match.
        ALLOW_LIST.add(line);
      }
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }

  }

  MongoCommandLogger() {
  }

  public void log(MongoOp request, MongoContext ctx) {
    // In case of a race to update `logWindow`, updates from the loser(s) will be ignored.
    // Start timestamp could get shifted by a couple of milliseconds due
    // to this resulting in slight adjustments to REQUEST_LOG_COUNT boundary,
    // as well as to the number of actually logged commands. This is an
    // acceptable trade-off for using non-blocking constructs, rather than
    // using synchronized/locks to get around the race.
    long now = System.currentTimeMillis();

    // Accessing logWindow and count non-atomically, but that is ok
    // as loser(s) of the race to update get ignored automatically.
    LogWindow snapshot = logWindow.get();

    LogWindow current = snapshot;
    // A startTs of -1 means no window has opened yet, so the first call always opens one. Example:
    // with a 60000 ms interval and startTs 1000, a call at now 61000 starts a new window.
    if (snapshot.startTs == -1 ||
      now-snapshot.startTs >= REQUEST_LOG_INTERVAL) {
      LogWindow reset = new LogWindow(now, 0);
      if (!logWindow.compareAndSet(snapshot, reset)) {
        // Ignore this log command entry if we couldn't reset the window;
        // i.e reset won by someone else, so log this request in a subsequent
        // attempt.
        return;
      }
      current = reset;
    }

    // Check for command log entries to redact and sanitize
    BsonDocument cmd;   
    // The count is checked before extractCmd, so requests past the limit skip parsing. Only
    // eligible commands use up a slot, giving at most REQUEST_LOG_COUNT logged commands per
    // window, give or take races.
    if (current.count < REQUEST_LOG_COUNT && (cmd = extractCmd(request)) != null) {

      // Reserve a logging count before proceeding to spend cycles for sanitization.
      LogWindow reserved = new LogWindow(current.startTs, current.count+1);
      // AtomicReference compares by identity, not record equality, so every update builds a new
      // LogWindow. This succeeds only if no other thread replaced the window after `current` was
      // read. On failure the command is dropped, not retried.
      if (logWindow.compareAndSet(current, reserved)) {
        logCmd(cmd,ctx);
      }

      // If compareAndSet wasn't successful, the reserved upgrade wasn't possible,
      // so drop the command, which is an accepted behavior for this logger.
    }
  }

  private void logCmd(BsonDocument cmd, MongoContext ctx) {
    StringWriter req = null;

    try {
      if ( (req = sanitize(cmd,ctx)) != null) {
        StringBuffer buffer = req.getBuffer();
        // Example: a 2500-character rendering with the default limit of 2000 is cut to 2000
        // characters plus "...", 2003 in all.
        if (buffer.length() > MAX_CMD_LOG_LENGTH) {
          buffer.setLength(MAX_CMD_LOG_LENGTH);
          buffer.append("...");
        }
        ctx.getRequestLog().put("req",buffer.toString());
      }
    }
    catch (RuntimeException e) {
      // This is not expected.
      // Stash the exception in the same field, so it can be queried for.
      ctx.getRequestLog().put("req", MongoServer.renderException(e));
    }
  }

  private BsonDocument extractCmd(MongoOp request) {
    if (request != null && request.getType() == MongoOp.OpType.MSG) {
      MongoOpMsg msg = (MongoOpMsg) request;
      List<MongoOpMsg.MongoMsgSection> sections = msg.getSections();
      for (MongoOpMsg.MongoMsgSection section : sections) {
        // Only sections of kind 0 are used. The inner loop returns on its first document, so later
        // documents and sections are never examined.
        if (section.kind == 0) {
          // Only the first document of the body section is considered
          for (BsonDocument doc : section.getDocuments()) {
            // Check command eligibility
            return logReq(doc) ? doc : null;
          }
        }
      }
    }
    return null;
  }

  private StringWriter sanitize(BsonDocument doc, MongoContext ctx) {
    OracleJsonFactory factory = ctx.getJsonFactory();

    StringWriter writer = new StringWriter();
    OracleJsonGenerator gen = factory.createJsonTextGenerator(writer);

    // A fresh context per command means tokens only link equal values within one logged command,
    // never across commands.
    RedactionContext rCtx = new RedactionContext();
    sanitizeCmd(gen, doc, rCtx);

    gen.close();

    return writer;
  }

  private boolean logReq(BsonDocument doc) {
    // Only find, aggregate, createIndexes & create commands are logged.
    return doc.containsKey("find") ||
        doc.containsKey("aggregate") ||
        doc.containsKey("createIndexes") ||
        doc.containsKey("create");
  }

  /**
   * Top-level keys and scalar values are written as they are, so a collection name given to find
   * appears verbatim. Only nested arrays and documents go through redaction.
   */
  private void sanitizeCmd(OracleJsonGenerator gen, BsonDocument doc, RedactionContext rCtx) {
    gen.writeStartObject();

    for (Map.Entry<String,BsonValue> entry : doc.entrySet()) {
      String key = entry.getKey();

      // Do not log these keys.
      switch (key) {
      // These keys are skipped entirely, and no key is written for them.
      case "lsid":
      case "$db":
      case "cursor":
        continue;
      }
      gen.writeKey(key);

      BsonValue value = entry.getValue();
      switch (value.getBsonType()) {
      case ARRAY:
      case DOCUMENT:
        sanitizeValue(gen, value, rCtx);
        break;
      case BOOLEAN:
        gen.write(value.asBoolean().getValue());
        break;
      case DOUBLE:
        gen.write(value.asDouble().doubleValue());
        break;
      case INT32:
      case INT64:
        gen.write(value.asNumber().longValue());
        break;
      case DECIMAL128:
        gen.write(BsonJsonUtils.bigDecimal(value.asDecimal128().decimal128Value()));
        break;
      case STRING:
        gen.write(value.asString().getValue());
        break;
      case NULL:
        gen.writeNull();
        break;
      default:
          gen.write(value.toString());
        break;
      }
    }

    gen.writeEnd();
  }

  private void sanitizeValue(OracleJsonGenerator gen, BsonValue value, RedactionContext rCtx) {
    switch (value.getBsonType()) {
    case ARRAY:
      gen.writeStartArray();
      for (BsonValue v : value.asArray()) {
        sanitizeValue(gen, v, rCtx);
      }
      gen.writeEnd();
      break;
    case DOCUMENT:
      gen.writeStartObject();
      for (Map.Entry<String,BsonValue> e : value.asDocument().entrySet()) {
        String k = e.getKey();
        gen.writeKey(sanitizeString(k,rCtx));
        sanitizeValue(gen, e.getValue(), rCtx);
      }
      gen.writeEnd();
      break;
    case STRING:
      String s = value.asString().getValue();
      if (isAllowedString(s)) {
        gen.write(s);
        break;
      }
      // Strings not in the allow list fall through and get redacted
    default:
      gen.write(rCtx.redactValue(value));
      break;
    }
  }

  // Sanitize document field names
  private String sanitizeString(String k, RedactionContext rCtx) {
    // Field names are redacted like string values and share the same token numbering.
    if (isAllowedString(k)) {
      return k;
    }
    return rCtx.redactValue(new BsonString(k));
  }

  private boolean isAllowedString(String s) {
    return ALLOW_LIST.contains(s);
  }

  private static class RedactionContext {
    Map<BsonValue,String> mapping;

    public RedactionContext() {
      mapping = new HashMap<>();
    }

    public String redactValue(BsonValue value)  {
      String redacted = mapping.get(value);
      if (redacted != null) {
        return redacted;
      }

      String typeIndicator = getTypeIndicator(value.getBsonType());
      StringBuilder builder = new StringBuilder(8);
      // The token is the type indicator plus the number of distinct values already redacted in
      // this command. The counter is shared across types, so a first string gives "S0" and a
      // following int gives "I1". An equal value seen again reuses its token.
      builder.append(typeIndicator).append(mapping.size());
      redacted = builder.toString();

      mapping.put(value, redacted);
      return redacted;
    }

    private String getTypeIndicator(BsonType bsonType) {
      String s;

      switch (bsonType) {
      case ARRAY:
        s = "ARR";
        break;
      case BINARY:
        s = "X";
        break;
      case BOOLEAN:
        s = "B";
        break;
      case DATE_TIME:
        s = "T";
        break;
      case DB_POINTER:
        s = "P";
        break;
      case DECIMAL128:
        s = "DEC";
        break;
      case DOCUMENT:
        s = "OBJ";
        break;
      case DOUBLE:
        s = "D";
        break;
      case END_OF_DOCUMENT:
        s = "EOD";
        break;
      case INT32:
        s = "I";
        break;
      case INT64:
        s = "L";
        break;
      case JAVASCRIPT:
        s = "JS";
        break;
      case JAVASCRIPT_WITH_SCOPE:
        s = "JSC";
        break;
      case MAX_KEY:
        s = "MAX";
        break;
      case MIN_KEY:
        s = "MIN";
        break;
      case NULL:
        s = "N";
        break;
      case OBJECT_ID:
        s = "O";
        break;
      case REGULAR_EXPRESSION:
        s = "RE";
        break;
      case STRING:
        s = "S";
        break;
      case SYMBOL:
        s = "SYM";
        break;
      case TIMESTAMP:
        s = "TS";
        break;
      case UNDEFINED:
        s = "UND";
        break;
      default:
        s = "UNKNOWN";
        break;
      }

      return s;
    }
  }

  record LogWindow(long startTs, int count) {}
}
