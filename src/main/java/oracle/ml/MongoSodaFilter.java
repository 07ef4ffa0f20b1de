package oracle.ml;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Rewrites a MongoDB query filter into the query-by-example form that the database's filter
 * translation (oracle.json.parser.AndORTree) reads:
 * <ul>
 * <li>each field's condition is an object of operators ($eq $ne $gt $gte $lt $lte $in $nin $all
 * $exists $not $size $type $regex): an implicit equality {a: v} becomes {a: {$eq: v}}; as in
 * MongoDB, {a: null} also matches a missing a ($and: [{$or: [{a: {$exists: false}}, {a: {$eq:
 * null}}]}]) and {$ne: null} only an a that exists;
 * <li>$and and $or keep their list of filters; $nor becomes {$not: {$or: [...]}};
 * <li>{a: {$elemMatch: f}} becomes {"a[*]": f}, f matched by one element (f a filter, or the
 * operators on the element itself);
 * <li>a regular expression (/p/i, or $regex with $options) becomes {$regex: p, $flags: f}, f in
 * the letters of SQL: i, m, n (MongoDB's s) and x;
 * <li>$type's names and numbers become the names that the SQL/JSON item method type() gives;
 * <li>with idRewrite, an equality or $in on _id at the top becomes {$id: [keys]}, the keys as the
 * key column holds them (BsonJsonUtils.getKeyAsString);
 * <li>an ObjectId stays an identifier on a database that has that type (major and compatible
 * version 23 or later) unless the collection is a duality view; elsewhere it becomes its hex
 * digits.
 * </ul>
 * The rewrites done are written to the request log under "rewrite".
 */
public final class MongoSodaFilter {

    /** MongoDB's type names and numbers, and the type() names they stand for. */
    private static final String[][] TYPES = {
        {"1", "double", "double"}, {"2", "string", "string"}, {"3", "object", "object"},
        {"4", "array", "array"}, {"5", "binData", "binary"}, {"7", "objectId", "binary"},
        {"8", "bool", "boolean"}, {"9", "date", "timestamp"}, {"10", "null", "null"},
        {"16", "int", "number"}, {"18", "long", "number"}, {"19", "decimal", "number"},
        {"", "number", "number double float"}};

    private final FilterRewriteOptions options;
    private final boolean idType;
    private final Set<String> applied = new LinkedHashSet<>();

    private MongoSodaFilter(FilterRewriteOptions options) {
        this.options = options;
        this.idType = options.dbMajorVersion >= 23 && (options.compatible == 0 || options.compatible >= 23)
            && !options.dualityView;
    }

    /**
     * The filter rewritten for the handler's current collection: whether it is a duality view, the
     * database's versions, the request log.
     */
    public static BsonDocument rewrite(BsonDocument filter, MongoSodaHandler handler, boolean idRewrite)
        throws MongoSodaException {
        return rewrite(filter, new FilterRewriteOptions.Builder().idRewrite(idRewrite)
            .isDualityView(handler.isCollectionDualityViewBased()).dbMajorVersion(handler.getDbMajorVersion())
            .compatible(handler.getCompatible()).writer(handler.getRequestLog()).build());
    }

    public static BsonDocument rewrite(BsonDocument filter, FilterRewriteOptions options) throws MongoSodaException {
        MongoSodaFilter rewriter = new MongoSodaFilter(options);
        BsonDocument qbe = rewriter.filter(filter, true);
        if (options.writer != null && !rewriter.applied.isEmpty()) {
            options.writer.write("rewrite", String.join(",", rewriter.applied));
        }
        return qbe;
    }

    private static MongoSodaException error(MongoMessage message, Object... args) {
        return MongoSodaException.buildException(message, args);
    }

    private BsonDocument filter(BsonDocument filter, boolean top) throws MongoSodaException {
        BsonDocument qbe = new BsonDocument();
        BsonArray nulls = new BsonArray();
        for (Map.Entry<String, BsonValue> entry : filter.entrySet()) {
            String key = entry.getKey();
            BsonValue value = entry.getValue();
            BsonArray keys;
            if (key.startsWith("$")) {
                switch (key) {
                    case "$and":
                    case "$or":
                        qbe.put(key, filters(key, value));
                        break;
                    case "$nor":
                        qbe.put("$not", new BsonDocument("$or", filters(key, value)));
                        applied.add(key);
                        break;
                    default:
                        throw error(MongoMessage.RR_UNSUPPORTED_OPER, key);
                }
            } else if (top && options.idRewrite && key.equals("_id") && (keys = keys(value)) != null) {
                qbe.put("$id", keys);
                applied.add("$id");
            } else if (value.isNull() || value.equals(new BsonDocument("$eq", BsonNull.VALUE))) {
                BsonDocument missing = new BsonDocument(key, new BsonDocument("$exists", BsonBoolean.FALSE));
                nulls.add(new BsonDocument("$or", new BsonArray(List.of(missing,
                    new BsonDocument(key, new BsonDocument("$eq", BsonNull.VALUE))))));
                applied.add("null");
            } else if (value.isRegularExpression()) {
                qbe.put(key, regex(value.asRegularExpression().getPattern(), value.asRegularExpression().getOptions()));
            } else if (isOperators(value)) {
                BsonDocument operators = new BsonDocument();
                for (Map.Entry<String, BsonValue> op : value.asDocument().entrySet()) {
                    if (op.getKey().equals("$elemMatch")) {
                        qbe.put(key + "[*]", elemMatch(op.getValue()));
                        applied.add("$elemMatch");
                    } else {
                        operator(operators, op.getKey(), op.getValue(), value.asDocument());
                    }
                }
                if (!operators.isEmpty()) {
                    qbe.put(key, operators);
                }
            } else {
                qbe.put(key, new BsonDocument("$eq", value(value)));
            }
        }
        if (!nulls.isEmpty()) {
            if (qbe.get("$and") instanceof BsonArray and) {
                and.addAll(nulls);
            } else {
                qbe.put("$and", nulls);
            }
        }
        return qbe;
    }

    private static boolean isOperators(BsonValue value) {
        return value.isDocument() && !value.asDocument().isEmpty()
            && value.asDocument().getFirstKey().startsWith("$");
    }

    private BsonArray filters(String op, BsonValue value) throws MongoSodaException {
        if (!value.isArray() || value.asArray().isEmpty()) {
            throw error(MongoMessage.RR_INVALID_TYPE, op, value.getBsonType().toString());
        }
        BsonArray filters = new BsonArray();
        for (BsonValue item : value.asArray()) {
            if (!item.isDocument()) {
                throw error(MongoMessage.RR_INVALID_TYPE, op, item.getBsonType().toString());
            }
            filters.add(filter(item.asDocument(), false));
        }
        return filters;
    }

    private BsonValue elemMatch(BsonValue value) throws MongoSodaException {
        if (!value.isDocument()) {
            throw error(MongoMessage.RR_INVALID_TYPE, "$elemMatch", value.getBsonType().toString());
        }
        if (!isOperators(value)) {
            return filter(value.asDocument(), false);
        }
        BsonDocument operators = new BsonDocument();
        for (Map.Entry<String, BsonValue> op : value.asDocument().entrySet()) {
            operator(operators, op.getKey(), op.getValue(), value.asDocument());
        }
        return operators;
    }

    /** Adds the query-by-example form of one operator of a field's condition. */
    private void operator(BsonDocument out, String op, BsonValue arg, BsonDocument condition)
        throws MongoSodaException {
        switch (op) {
            case "$ne":
                if (arg.isNull()) {
                    out.put("$exists", BsonBoolean.TRUE);
                }
                out.put(op, value(arg));
                break;
            case "$eq":
            case "$gt":
            case "$gte":
            case "$lt":
            case "$lte":
                out.put(op, value(arg));
                break;
            case "$in":
            case "$nin":
            case "$all":
                if (!arg.isArray()) {
                    throw error(MongoMessage.RR_INVALID_TYPE, op, arg.getBsonType().toString());
                }
                BsonArray values = new BsonArray();
                for (BsonValue item : arg.asArray()) {
                    values.add(value(item));
                }
                out.put(op, values);
                break;
            case "$exists":
                boolean exists = arg.isBoolean() ? arg.asBoolean().getValue()
                    : !arg.isNumber() || arg.asNumber().doubleValue() != 0;
                out.put(op, BsonBoolean.valueOf(exists));
                break;
            case "$not":
                if (arg.isRegularExpression()) {
                    out.put(op, regex(arg.asRegularExpression().getPattern(), arg.asRegularExpression().getOptions()));
                } else if (isOperators(arg)) {
                    out.put(op, elemMatch(arg));
                } else {
                    throw error(MongoMessage.RR_INVALID_TYPE, op, arg.getBsonType().toString());
                }
                break;
            case "$regex":
                BsonValue options = condition.get("$options");
                String pattern = arg.isRegularExpression() ? arg.asRegularExpression().getPattern()
                    : arg.isString() ? arg.asString().getValue() : null;
                if (pattern == null || (options != null && !options.isString())) {
                    throw error(MongoMessage.RR_INVALID_TYPE, op, arg.getBsonType().toString());
                }
                out.putAll(regex(pattern, options != null ? options.asString().getValue()
                    : arg.isRegularExpression() ? arg.asRegularExpression().getOptions() : ""));
                break;
            case "$options":
                if (!condition.containsKey("$regex")) {
                    throw error(MongoMessage.RR_INVALID_REGEX2);
                }
                break;
            case "$size":
                if (!arg.isNumber()) {
                    throw error(MongoMessage.RR_INVALID_TYPE, op, arg.getBsonType().toString());
                }
                out.put(op, new BsonInt32(arg.asNumber().intValue()));
                break;
            case "$type":
                BsonArray types = new BsonArray();
                for (BsonValue type : arg.isArray() ? arg.asArray() : new BsonArray(List.of(arg))) {
                    types.addAll(sqlTypes(type));
                }
                out.put(op, types);
                applied.add(op);
                break;
            default:
                throw error(MongoMessage.RR_UNSUPPORTED_OPER, op);
        }
    }

    private static BsonArray sqlTypes(BsonValue type) throws MongoSodaException {
        String name;
        if (type.isString()) {
            name = type.asString().getValue();
        } else if (type.isNumber()) {
            name = Integer.toString(type.asNumber().intValue());
        } else {
            throw error(MongoMessage.RR_TYPE_REQUIRES_STRING_OR_INT);
        }
        for (String[] t : TYPES) {
            if (t[0].equals(name) || t[1].equals(name)) {
                BsonArray types = new BsonArray();
                for (String sqlType : t[2].split(" ")) {
                    types.add(new BsonString(sqlType));
                }
                return types;
            }
        }
        throw error(MongoMessage.RR_TYPE_VALUE_NOT_SUPPORTED, name);
    }

    /** {$regex: pattern, $flags: the SQL flags}, after checking the pattern and the options. */
    private BsonDocument regex(String pattern, String mongoOptions) throws MongoSodaException {
        StringBuilder flags = new StringBuilder();
        for (char option : mongoOptions.toCharArray()) {
            int i = "imsx".indexOf(option);
            if (i < 0) {
                throw error(MongoMessage.RR_INVALID_REGEX_OPTION, String.valueOf(option));
            }
            if (flags.indexOf("imnx".substring(i, i + 1)) < 0) {
                flags.append("imnx".charAt(i));
            }
        }
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw error(MongoMessage.RR_INVALID_REGEX1, pattern);
        }
        BsonDocument regex = new BsonDocument("$regex", new BsonString(pattern));
        if (flags.length() > 0) {
            regex.put("$flags", new BsonString(flags.toString()));
        }
        applied.add("$regex");
        return regex;
    }

    /** The keys an _id condition (v, {$eq: v} or {$in: [...]}) selects, or null. */
    private static BsonArray keys(BsonValue condition) {
        BsonArray ids = new BsonArray();
        if (!condition.isDocument()) {
            ids.add(condition);
        } else if (condition.asDocument().size() == 1 && condition.asDocument().containsKey("$eq")) {
            ids.add(condition.asDocument().get("$eq"));
        } else if (condition.asDocument().size() == 1 && condition.asDocument().get("$in") instanceof BsonArray) {
            ids.addAll(condition.asDocument().getArray("$in"));
        } else {
            return null;
        }
        BsonArray keys = new BsonArray();
        for (BsonValue id : ids) {
            String key = BsonJsonUtils.getKeyAsString(id);
            if (key == null) {
                return null;
            }
            keys.add(new BsonString(key));
        }
        return keys;
    }

    private BsonValue value(BsonValue value) {
        if (value.isObjectId() && !idType) {
            applied.add("$oid");
            return new BsonString(value.asObjectId().getValue().toHexString());
        }
        return value;
    }
}
