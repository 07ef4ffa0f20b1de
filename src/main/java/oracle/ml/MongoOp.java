package oracle.ml;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

/**
 * A request of the wire protocol: the header (messageLength, requestID, responseTo, opCode, all
 * integers little-endian) and the body of its opcode. A client sends OP_MSG (MongoOpMsg), or the
 * legacy OP_QUERY with which drivers open a connection (hello or isMaster on "admin.$cmd"); the
 * reply is an OP_MSG to an OP_MSG and an OP_REPLY to an OP_QUERY.
 */
public abstract class MongoOp {
    /** The opcodes, by their numbers. */
    public enum OpType {
        REPLY(1),
        QUERY(2004),
        MSG(2013);

        private final int code;

        OpType(int code) {
            this.code = code;
        }
    }

    /** The largest message accepted, as the handshake announces it (maxMessageSizeBytes). */
    public static final int MAX_MESSAGE_SIZE = 48000000;

    private final int requestId;

    protected MongoOp(int requestId) {
        this.requestId = requestId;
    }

    public abstract OpType getType();

    public int getRequestId() {
        return requestId;
    }

    /** The command document. */
    public abstract BsonDocument getCommand();

    /** The database the command is for. */
    public abstract String getDatabase();

    /** The documents that the request sends beside its command (OP_MSG's kind 1), or null. */
    public List<BsonDocument> getDocumentSequence() {
        return null;
    }

    /** Whether the client expects no reply (OP_MSG's moreToCome). */
    public boolean isReplyExpected() {
        return true;
    }

    /** The reply to this request, with the body document, as the bytes of its message. */
    public abstract byte[] reply(int replyId, BsonDocument body);

    /**
     * Reads the next request from the stream.
     * @return the request, or null when the stream ends before one starts
     * @throws IOException when the stream fails, or a message is malformed or of another opcode
     */
    public static MongoOp read(DataInputStream in) throws IOException {
        byte[] header = new byte[16];
        int first = in.read();
        if (first < 0) {
            return null;
        }
        header[0] = (byte) first;
        in.readFully(header, 1, 15);
        ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int length = head.getInt();
        int requestId = head.getInt();
        head.getInt();
        int opCode = head.getInt();
        if (length < 16 || length > MAX_MESSAGE_SIZE) {
            throw new IOException("Bad message length " + length);
        }
        byte[] body = new byte[length - 16];
        in.readFully(body);
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (opCode == OpType.MSG.code) {
                return new MongoOpMsg(requestId, buffer);
            }
            if (opCode == OpType.QUERY.code) {
                return new MongoOpQuery(requestId, buffer);
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new EOFException("Message " + requestId + " ends early");
        }
        throw new IOException("Unsupported opcode " + opCode);
    }

    /** The BSON document that starts at the buffer's position, which moves past it. */
    static RawBsonDocument readDocument(ByteBuffer buffer) throws IOException {
        int size = buffer.getInt(buffer.position());
        if (size < 5 || size > buffer.remaining()) {
            throw new EOFException("Bad document size " + size);
        }
        RawBsonDocument doc = new RawBsonDocument(buffer.array(), buffer.position(), size);
        buffer.position(buffer.position() + size);
        return doc;
    }

    /** A NUL-terminated UTF-8 string at the buffer's position, which moves past it. */
    static String readCString(ByteBuffer buffer) throws IOException {
        int start = buffer.position();
        byte last = 1;
        while (buffer.hasRemaining() && (last = buffer.get()) != 0) {
            // to the terminating NUL
        }
        if (last != 0) {
            throw new EOFException("Unterminated string");
        }
        return new String(buffer.array(), start, buffer.position() - start - 1, StandardCharsets.UTF_8);
    }

    /** Starts a message: its header, with the length filled in by {@link #end}. */
    static BasicOutputBuffer begin(int replyId, int responseTo, OpType type) {
        BasicOutputBuffer out = new BasicOutputBuffer();
        out.writeInt32(0);
        out.writeInt32(replyId);
        out.writeInt32(responseTo);
        out.writeInt32(type.code);
        return out;
    }

    static void writeDocument(BasicOutputBuffer out, BsonDocument doc) {
        new BsonDocumentCodec().encode(new BsonBinaryWriter(out), doc, EncoderContext.builder().build());
    }

    static byte[] end(BasicOutputBuffer out) {
        out.writeInt32(0, out.getPosition());
        return out.toByteArray();
    }

    /**
     * OP_QUERY: flags, the collection ("db.$cmd" for a command), numberToSkip, numberToReturn,
     * the query (the command document, or {$query: command, ...}) and an optional field selector.
     */
    static final class MongoOpQuery extends MongoOp {
        private final String database;
        private final BsonDocument command;

        MongoOpQuery(int requestId, ByteBuffer buffer) throws IOException {
            super(requestId);
            buffer.getInt();
            String collection = readCString(buffer);
            buffer.getInt();
            buffer.getInt();
            BsonDocument query = readDocument(buffer);
            int dot = collection.indexOf('.');
            database = dot < 0 ? collection : collection.substring(0, dot);
            command = query.isDocument("$query") ? query.getDocument("$query") : query;
        }

        @Override
        public OpType getType() {
            return OpType.QUERY;
        }

        @Override
        public BsonDocument getCommand() {
            return command;
        }

        @Override
        public String getDatabase() {
            return database;
        }

        /** OP_REPLY: responseFlags, cursorID 0, startingFrom 0, numberReturned 1, the body. */
        @Override
        public byte[] reply(int replyId, BsonDocument body) {
            BasicOutputBuffer out = begin(replyId, getRequestId(), OpType.REPLY);
            out.writeInt32(0);
            out.writeInt64(0);
            out.writeInt32(0);
            out.writeInt32(1);
            writeDocument(out, body);
            return end(out);
        }
    }
}
