/*
 * Wraps a string that toString returns unchanged, null included.
 */
package oracle.dbtools.common;

/**
 * A text value.
 */
public final class TextImpl {
    public TextImpl(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
}
