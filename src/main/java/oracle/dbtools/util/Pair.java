package oracle.dbtools.util;

/**
 * Two values.
 *
 * @param <A> the type of the first
 * @param <B> the type of the second
 */
public final class Pair<A, B> {
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    private final A first;
    private final B second;
}
