package oracle.dbtools.common.util;

/**
 * Two values.
 */
public record Pair<A, B>(A first, B second) {
}
