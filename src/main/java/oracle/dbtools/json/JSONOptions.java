package oracle.dbtools.json;

/**
 * How JSON is written.
 */
public final class JSONOptions {
    private JSONOptions() {
    }

    /**
     * Compact JSON text.
     */
    public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions();
}
