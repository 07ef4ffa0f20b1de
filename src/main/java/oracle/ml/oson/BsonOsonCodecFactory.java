package oracle.ml.oson;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonParser.Event;

import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.BsonValue;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Transcodes between BSON and the database's binary JSON. The binary JSON has one kind of
 * number (decimal) beside double and float, identifiers, binaries and timestamps:
 * <ul>
 * <li>BSON to binary JSON: Int32, Int64 and Decimal128 become decimals (a Decimal128 NaN or
 * infinity a double), an ObjectId an identifier, binary data a binary, a date a timestamp (UTC),
 * a BSON timestamp the object {t: seconds, i: increment}; other types are rejected;
 * <li>binary JSON to BSON: decimals become Decimal128 or, when narrowing, the smallest of Int32,
 * Int64 and Decimal128 that holds them exactly; an identifier of 12 bytes becomes an ObjectId,
 * other binaries binary data; a timestamp a date.
 * </ul>
 */
public final class BsonOsonCodecFactory {

    private BsonOsonCodecFactory() {
    }

    /** Writes the BSON value as the generator's next value. */
    public static void writeValue(BsonValue value, OracleJsonGenerator gen) throws MongoSodaException {
        switch (value.getBsonType()) {
            case DOCUMENT:
                gen.writeStartObject();
                for (Map.Entry<String, BsonValue> member : value.asDocument().entrySet()) {
                    gen.writeKey(member.getKey());
                    writeValue(member.getValue(), gen);
                }
                gen.writeEnd();
                break;
            case ARRAY:
                gen.writeStartArray();
                for (BsonValue item : value.asArray()) {
                    writeValue(item, gen);
                }
                gen.writeEnd();
                break;
            case STRING:
                gen.write(value.asString().getValue());
                break;
            case INT32:
            case INT64:
                gen.write(value.asNumber().longValue());
                break;
            case DOUBLE:
                gen.write(value.asDouble().getValue());
                break;
            case DECIMAL128:
                Decimal128 decimal = value.asDecimal128().getValue();
                if (decimal.isNaN() || decimal.isInfinite()) {
                    gen.write(decimal.doubleValue());
                } else {
                    gen.write(BsonJsonUtils.bigDecimal(decimal));
                }
                break;
            case BOOLEAN:
                gen.write(value.asBoolean().getValue());
                break;
            case NULL:
                gen.writeNull();
                break;
            case OBJECT_ID:
                gen.writeId(value.asObjectId().getValue().toByteArray());
                break;
            case BINARY:
                gen.write(value.asBinary().getData());
                break;
            case DATE_TIME:
                gen.write(LocalDateTime.ofInstant(Instant.ofEpochMilli(value.asDateTime().getValue()), ZoneOffset.UTC));
                break;
            case TIMESTAMP:
                gen.writeStartObject();
                gen.writeKey("t");
                gen.write(value.asTimestamp().getTime());
                gen.writeKey("i");
                gen.write(value.asTimestamp().getInc());
                gen.writeEnd();
                break;
            default:
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_BSON_TYPE,
                                                        value.getBsonType().toString());
        }
    }

    /**
     * Writes the JSON object that the parser reads (from its first event) as a BSON document.
     */
    public static void writeEvents(OracleJsonParser parser, BsonBinaryWriter writer, boolean narrowNumbers) {
        writeEvent(parser, parser.next(), writer, narrowNumbers);
    }

    private static void writeEvent(OracleJsonParser parser, Event event, BsonBinaryWriter writer, boolean narrow) {
        switch (event) {
            case START_OBJECT:
                writer.writeStartDocument();
                for (Event e = parser.next(); e != Event.END_OBJECT; e = parser.next()) {
                    writer.writeName(parser.getString());
                    writeEvent(parser, parser.next(), writer, narrow);
                }
                writer.writeEndDocument();
                break;
            case START_ARRAY:
                writer.writeStartArray();
                for (Event e = parser.next(); e != Event.END_ARRAY; e = parser.next()) {
                    writeEvent(parser, e, writer, narrow);
                }
                writer.writeEndArray();
                break;
            case VALUE_STRING:
                writer.writeString(parser.getString());
                break;
            case VALUE_DECIMAL:
                writeDecimal(parser.getBigDecimal(), writer, narrow);
                break;
            case VALUE_DOUBLE:
            case VALUE_FLOAT:
                writer.writeDouble(parser.getDouble());
                break;
            case VALUE_BINARY:
                byte[] bytes = parser.getBytes();
                if (parser.getValue().asJsonBinary().isId() && bytes.length == 12) {
                    writer.writeObjectId(new ObjectId(bytes));
                } else {
                    writer.writeBinaryData(new BsonBinary(bytes));
                }
                break;
            case VALUE_TIMESTAMP:
                writer.writeDateTime(parser.getLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli());
                break;
            case VALUE_TRUE:
            case VALUE_FALSE:
                writer.writeBoolean(event == Event.VALUE_TRUE);
                break;
            default:
                writer.writeNull();
                break;
        }
    }

    private static void writeDecimal(BigDecimal number, BsonBinaryWriter writer, boolean narrow) {
        if (narrow) {
            try {
                long whole = number.longValueExact();
                if (whole == (int) whole) {
                    writer.writeInt32((int) whole);
                } else {
                    writer.writeInt64(whole);
                }
                return;
            } catch (ArithmeticException e) {
                // not a whole long: a Decimal128
            }
        }
        try {
            writer.writeDecimal128(new Decimal128(number));
        } catch (NumberFormatException e) {
            // more digits than a Decimal128 holds
            writer.writeDouble(number.doubleValue());
        }
    }
}
