package oracle.dbtools.core.secrets;

/**
 * A secret text, such as a password or a key. Its {@link #toString()} never shows it.
 */
public final class TextSecret {
    public TextSecret(String text) {
        this.chars = text.toCharArray();
    }

    /**
     * @return a copy of the secret's characters, for the caller to erase
     */
    public char[] chars() {
        return chars.clone();
    }

    @Override
    public String toString() {
        return "********";
    }

    private final char[] chars;
}
