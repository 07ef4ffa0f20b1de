package oracle.ml;

import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * What the commands that read and write documents share: the filter and the sort of a request
 * combined into one query-by-example document.
 */
public final class MongoCmdDml {

    private MongoCmdDml() {
    }

    /**
     * The query-by-example form of a filter (already rewritten by MongoSodaFilter) and a sort:
     * {$query: filter, $orderby: {path: 1 or -1, ...}}, each part left out when empty or null.
     * With validate, a sort direction other than 1 or -1 and a path with an array step (a.0)
     * are rejected; without, the sign of the direction counts.
     *
     * @param collation the collation asked for, only the simple one is supported
     */
    public static BsonDocument combineFilterSort(BsonDocument filter, BsonDocument sort, BsonValue collation,
                                                 boolean validate)
        throws MongoSodaException {
        if (!MongoCmd.isSimpleCollation(collation)) {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_OPTION, "collation", "sort");
        }
        BsonDocument qbe = new BsonDocument();
        if (filter != null && !filter.isEmpty()) {
            qbe.put("$query", filter);
        }
        if (sort != null && !sort.isEmpty()) {
            BsonDocument orderby = new BsonDocument();
            for (Map.Entry<String, BsonValue> key : sort.entrySet()) {
                BsonValue direction = key.getValue();
                boolean number = BsonJsonUtils.isNumber(direction);
                if (validate) {
                    if (!BsonJsonUtils.isSortDirection(direction)) {
                        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_SORT_DIR, key.getKey());
                    }
                    for (String step : key.getKey().split("\\.")) {
                        if (!step.isEmpty() && step.chars().allMatch(Character::isDigit)) {
                            throw MongoSodaException.buildException(MongoMessage.RR_ARRAY_STEP_SORT, key.getKey());
                        }
                    }
                }
                boolean descending = number && BsonJsonUtils.asNumber(direction).doubleValue() < 0;
                orderby.put(key.getKey(), new BsonInt32(descending ? -1 : 1));
            }
            qbe.put("$orderby", orderby);
        }
        return qbe;
    }
}
