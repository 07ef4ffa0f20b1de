package oracle.ml;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.io.BasicOutputBuffer;

/**
 * OP_MSG: flagBits, then sections up to the end of the message, or to its checksum when the
 * flag checksumPresent (bit 0) is set. A section of kind 0 is the body, the command document
 * with its database under "$db"; a section of kind 1 is a document sequence: its size, an
 * identifier (the command's argument it stands for, as "deletes") and documents, which the command
 * reads as that argument. With the flag
 * moreToCome (bit 1) the client expects no reply.
 */
public class MongoOpMsg extends MongoOp {
    static final int CHECKSUM_PRESENT = 1;
    static final int MORE_TO_COME = 2;

    /** A section of the message: its kind and documents. */
    public static class MongoMsgSection {
        final byte kind;
        private final List<BsonDocument> documents;

        MongoMsgSection(byte kind, List<BsonDocument> documents) {
            this.kind = kind;
            this.documents = documents;
        }

        public List<BsonDocument> getDocuments() {
            return documents;
        }
    }

    private final int flags;
    private final List<MongoMsgSection> sections = new ArrayList<>();
    private BsonDocument body;

    MongoOpMsg(int requestId, ByteBuffer buffer) throws IOException {
        super(requestId);
        flags = buffer.getInt();
        int end = buffer.limit() - ((flags & CHECKSUM_PRESENT) != 0 ? 4 : 0);
        while (buffer.position() < end) {
            byte kind = buffer.get();
            if (kind == 0) {
                body = readDocument(buffer);
                sections.add(new MongoMsgSection(kind, Collections.singletonList(body)));
            } else if (kind == 1) {
                int sectionEnd = buffer.position() + buffer.getInt(buffer.position());
                buffer.getInt();
                readCString(buffer);
                List<BsonDocument> documents = new ArrayList<>();
                while (buffer.position() < sectionEnd) {
                    documents.add(readDocument(buffer));
                }
                sections.add(new MongoMsgSection(kind, documents));
            } else {
                throw new IOException("Unsupported section kind " + kind);
            }
        }
        if (body == null) {
            throw new IOException("OP_MSG without a body");
        }
    }

    @Override
    public OpType getType() {
        return OpType.MSG;
    }

    public List<MongoMsgSection> getSections() {
        return sections;
    }

    @Override
    public BsonDocument getCommand() {
        return body;
    }

    @Override
    public String getDatabase() {
        BsonValue db = body.get("$db");
        return db instanceof BsonString ? db.asString().getValue() : null;
    }

    /** The documents of the kind 1 sections, or null when there are none. */
    @Override
    public List<BsonDocument> getDocumentSequence() {
        List<BsonDocument> documents = null;
        for (MongoMsgSection section : sections) {
            if (section.kind == 1) {
                if (documents == null) {
                    documents = new ArrayList<>();
                }
                documents.addAll(section.getDocuments());
            }
        }
        return documents;
    }

    @Override
    public boolean isReplyExpected() {
        return (flags & MORE_TO_COME) == 0;
    }

    /** An OP_MSG of no flags and the body as its one section. */
    @Override
    public byte[] reply(int replyId, BsonDocument body) {
        BasicOutputBuffer out = begin(replyId, getRequestId(), OpType.MSG);
        out.writeInt32(0);
        out.writeByte(0);
        writeDocument(out, body);
        return end(out);
    }
}
