package oracle.ml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoCmd.CmdType;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;

/**
 * The listener of the document-store API, which speaks the wire protocol: each connection is
 * served on a thread of its own with its own MongoContext, request after request (MongoOp); a
 * request's command runs as a copy of the prototype of its name. Beside it, the state the
 * connections share: the open session transactions (by session key) and the open cursors (by
 * number), and the names of the databases.
 */
public class MongoServer {
    private static final Logger LOG = Logger.getLogger(MongoServer.class.getName());

    /** The prototypes of the commands, by their names in lower case: a name matches in any case. */
    private static final Map<String, MongoCmd> COMMANDS = new HashMap<>();

    static {
        List<MongoCmd> prototypes = new ArrayList<>(List.of(new MongoCmdDelete(), new MongoCmdCreateSearchIndexes()));
        for (CmdType type : List.of(CmdType.HELLO, CmdType.ISMASTER, CmdType.PING, CmdType.BUILDINFO)) {
            prototypes.add(new MongoCmdStartup(type));
        }
        for (CmdType type : List.of(CmdType.AGGREGATE, CmdType.GETMORE, CmdType.KILLCURSORS, CmdType.LISTDATABASES)) {
            prototypes.add(new MongoCmdCursor(type));
        }
        prototypes.add(new MongoCmdUpdate(CmdType.UPDATE));
        prototypes.add(new MongoCmdUpdate(CmdType.FINDANDMODIFY));
        prototypes.add(new MongoCmdTransaction(CmdType.COMMITTRANSACTION));
        prototypes.add(new MongoCmdTransaction(CmdType.ABORTTRANSACTION));
        for (MongoCmd prototype : prototypes) {
            COMMANDS.put(prototype.subType.getName().toLowerCase(Locale.ROOT), prototype);
        }
    }

    private final ConcurrentHashMap<String, MongoTransaction> transactions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, MongoCursor> cursors = new ConcurrentHashMap<>();
    private final AtomicLong lastCursor = new AtomicLong();
    private final AtomicInteger lastReply = new AtomicInteger();
    private final MongoCommandLogger commandLogger = new MongoCommandLogger();
    private MongoSharedServices shared;
    private MongoAccessLog accessLog;
    private ServerSocket listener;

    /**
     * Starts listening at the address and port (0: a free one). The connections act as the
     * administrator: the listener authenticates no one.
     */
    public void start(MongoSharedServices shared, InetAddress address, int port) throws IOException {
        this.shared = shared;
        String file = shared.getMongoConfiguration().getAccessLog();
        accessLog = file == null ? null : new MongoAccessLog(Path.of(file));
        listener = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(this::accept, "mongo-listener-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops listening; a connection open still ends when its client closes it. */
    public void close() throws IOException {
        listener.close();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread connection = new Thread(() -> serve(client), "mongo-connection-" + client.getPort());
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    LOG.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }
    }

    /** Answers the connection's requests until it ends; then closes its handlers. */
    private void serve(Socket client) {
        MongoContext ctx = new MongoContext(shared, this, null, true, 0);
        try (client;
             DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
             OutputStream out = new BufferedOutputStream(client.getOutputStream())) {
            for (MongoOp request = MongoOp.read(in); request != null; request = MongoOp.read(in)) {
                BsonDocument body = execute(request, ctx);
                if (request.isReplyExpected()) {
                    out.write(request.reply(lastReply.incrementAndGet(), body));
                    out.flush();
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, e.getMessage(), e);
        } finally {
            ctx.getManager().close();
        }
    }

    /**
     * Runs the request's command, named by the first key of its command document, in the session
     * transaction that the command names, and returns the body of its reply. A failure answers
     * {ok: 0, errmsg, code}; an unexpected one, whose message says where it happened, has the code
     * of EX_INTERNAL. The request log then goes to the log, and to the access log when there is one.
     */
    BsonDocument execute(MongoOp request, MongoContext ctx) {
        ctx.startRequest();
        commandLogger.log(request, ctx);
        BsonDocument cmd = request.getCommand();
        String name = cmd.isEmpty() ? "" : cmd.getFirstKey();
        ctx.getRequestLog().put("cmd", name);
        try {
            MongoCmd prototype = COMMANDS.get(name.toLowerCase(Locale.ROOT));
            if (prototype == null) {
                throw MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND, name);
            }
            // commit and abort look their transaction up themselves, and an abort of none is no error
            if (!(prototype instanceof MongoCmdTransaction)) {
                ctx.getManager().setTransaction(cmd, request.getDatabase(), ctx);
            }
            MongoCmd command = prototype.copy(ctx);
            command.executeCmd(request.getDatabase(), cmd, request.getDocumentSequence());
            return command.getResponse().getBody();
        } catch (MongoSodaException e) {
            return error(e.getErrorMessage(), e.getCode());
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, name, e);
            return error(renderException(e), MongoMessage.EX_INTERNAL.getKey());
        } finally {
            LOG.fine(ctx.getRequestLog()::toString);
            if (accessLog != null) {
                accessLog.write(ctx.getRequestLog());
            }
        }
    }

    private static BsonDocument error(String message, int code) {
        BsonDocument body = new BsonDocument("ok", new BsonDouble(0));
        body.put("errmsg", new BsonString(String.valueOf(message)));
        body.put("code", new BsonInt32(code));
        return body;
    }

    public MongoTransaction getTransaction(String sessionKey) {
        return transactions.get(sessionKey);
    }

    public void putTransaction(MongoTransaction transaction) {
        transactions.put(transaction.getSessionKey(), transaction);
    }

    public MongoTransaction removeTransaction(String sessionKey) {
        return transactions.remove(sessionKey);
    }

    public MongoCursor getCursor(long number) {
        return cursors.get(number);
    }

    public void putCursor(MongoCursor cursor) {
        cursors.put(cursor.getNumber(), cursor);
    }

    public MongoCursor removeCursor(long number) {
        return cursors.remove(number);
    }

    /** A new cursor number; never 0, which the protocol reads as "no cursor". */
    public long assignCursor() {
        return lastCursor.incrementAndGet();
    }

    /**
     * The databases: the schemas that hold collections, by their database names.
     */
    public List<String> getDatabaseNames(MongoSharedServices shared, MongoAccessLog.RequestLog log)
        throws MongoSodaException {
        List<String> names = new ArrayList<>();
        try (Connection conn = shared.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "select distinct OBJECT_SCHEMA from USER_SODA_COLLECTIONS order by 1");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                names.add(dbFromSchema(rs.getString(1)));
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
        if (log != null) {
            log.put("databases", names.size());
        }
        return names;
    }

    /** An unexpected exception in one line, as the request log keeps it: its class, message and origin. */
    public static String renderException(RuntimeException e) {
        StackTraceElement[] trace = e.getStackTrace();
        return e + (trace.length > 0 ? " at " + trace[0] : "");
    }

    /**
     * The database name of a schema: an unquoted (all upper case) schema name in lower case, any
     * other as it is. MongoSodaHandler maps back the other way.
     */
    public static String dbFromSchema(String schema) {
        return schema.equals(schema.toUpperCase(Locale.ROOT)) ? schema.toLowerCase(Locale.ROOT) : schema;
    }
}
