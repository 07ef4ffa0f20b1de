/*
 * Stand-in for oracle.json.common.Message (outside code): a numbered message whose text a
 * subclass's resource bundle holds under the number. The text is looked up on first use, never in
 * the constructor, since a subclass builds its constants before its bundle is loaded.
 */
package oracle.json.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class Message {

  private final int key;

  private volatile String text;

  protected Message(int key) {
    this.key = key;
  }

  /** The message's number. */
  public int getKey() {
    return key;
  }

  protected abstract ResourceBundle getBundle();

  /** A prefix that the bundle's text must start with, or null when there is none. */
  protected abstract String getExpectedPrefix();

  /** The prefix of the message number, as in "PREFIX-3000: text". */
  protected abstract String getPrefix();

  /** The text with {0}, {1}, ... replaced by the arguments, after the prefix and number. */
  public String get(Object... args) {
    return getPrefix() + "-" + key + ": " + MessageFormat.format(text(), args);
  }

  private String text() {
    String t = text;
    if (t == null) {
      t = getBundle().getString(Integer.toString(key));
      String expected = getExpectedPrefix();
      if (expected != null && !t.startsWith(expected)) {
        throw new IllegalStateException("Message " + key + " does not start with " + expected);
      }
      text = t;
    }
    return t;
  }
}
