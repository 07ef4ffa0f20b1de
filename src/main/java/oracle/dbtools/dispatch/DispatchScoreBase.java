package oracle.dbtools.dispatch;

/**
 * A score compared by its type: a literal route before one with parameters.
 */
public abstract class DispatchScoreBase implements DispatchScore {
    protected DispatchScoreBase(Type type) {
        this.type = type;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public int compareTo(DispatchScore o) {
        return type.compareTo(o.type());
    }

    private final Type type;
}
