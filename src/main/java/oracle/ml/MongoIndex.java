package oracle.ml;

/**
 * The indexes of a collection. The commands that handle them are not among these sources; the
 * class is what the package's resources, such as oracle/ml/index_stats.sql, are loaded by.
 */
public class MongoIndex {
}
