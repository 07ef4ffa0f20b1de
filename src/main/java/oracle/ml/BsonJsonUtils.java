package oracle.ml;

import java.math.BigDecimal;

import org.bson.BsonDocument;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * Helpers for BSON values: numbers, and the document key that an _id gives.
 */
public final class BsonJsonUtils {

    private BsonJsonUtils() {
    }

    /** True for Int32, Int64, Double and Decimal128. */
    public static boolean isNumber(BsonValue value) {
        return value != null && value.isNumber();
    }

    /** True for a sort direction: a number that is 1 or -1. */
    public static boolean isSortDirection(BsonValue value) {
        return isNumber(value) && Math.abs(value.asNumber().doubleValue()) == 1;
    }

    /** Throws BsonInvalidOperationException when the value is not a number. */
    public static BsonNumber asNumber(BsonValue value) {
        return value.asNumber();
    }

    /**
     * The key of a document (or of a filter on _id alone): its _id as the key column holds it, or
     * null when there is no _id or it is of a type that gives no key.
     */
    public static String extractKey(BsonDocument doc) {
        BsonValue id = doc.get("_id");
        return id == null ? null : getKeyAsString(id);
    }

    /**
     * Takes an equality on _id (_id: v or _id: {$eq: v}) out of the filter and returns v; null,
     * leaving the filter as it is, when the filter has none or v gives no key.
     */
    public static BsonValue getKeyFromFilter(BsonDocument filter) {
        BsonValue id = filter.get("_id");
        if (id != null && id.isDocument() && id.asDocument().size() == 1 && id.asDocument().containsKey("$eq")) {
            id = id.asDocument().get("$eq");
        }
        if (id == null || getKeyAsString(id) == null) {
            return null;
        }
        filter.remove("_id");
        return id;
    }

    /**
     * The key column's text for an _id: an ObjectId as its 24 hex digits, a string as itself, an
     * Int32 or Int64 as its digits; null for any other type.
     */
    public static String getKeyAsString(BsonValue id) {
        switch (id.getBsonType()) {
            case OBJECT_ID:
                return id.asObjectId().getValue().toHexString();
            case STRING:
                return id.asString().getValue();
            case INT32:
            case INT64:
                return Long.toString(id.asNumber().longValue());
            default:
                return null;
        }
    }

    /**
     * The number under the field as an int, or the default when the field is missing. With exact,
     * a number that is not a whole int (1.5, 2^40) is rejected, else it is truncated.
     */
    public static int getNumAsInt32(BsonDocument doc, String field, int defaultValue, boolean exact)
        throws MongoSodaException {
        BsonValue value = doc.get(field);
        if (value == null) {
            return defaultValue;
        }
        if (!value.isNumber()) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, field,
                                                    value.getBsonType().toString());
        }
        if (exact) {
            BigDecimal number = asBigDecimal(value);
            try {
                if (number != null) {
                    return number.intValueExact();
                }
            } catch (ArithmeticException e) {
                // not whole, or out of range
            }
            // a NaN or an infinity gives no number
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, value.toString(), field);
        }
        return value.asNumber().intValue();
    }

    /**
     * A finite decimal's exact value, read from its text: Decimal128.bigDecimalValue refuses
     * negative zero, which this gives as 0.
     */
    public static BigDecimal bigDecimal(Decimal128 value) {
        return new BigDecimal(value.toString());
    }

    /** The number's exact value; null for a value that is no number, NaN or an infinity. */
    public static BigDecimal asBigDecimal(BsonValue value) {
        try {
            return value.isDecimal128() ? value.asDecimal128().getValue().bigDecimalValue()
                : value.isDouble() ? BigDecimal.valueOf(value.asDouble().getValue())
                : value.isNumber() ? BigDecimal.valueOf(value.asNumber().longValue()) : null;
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }
}
