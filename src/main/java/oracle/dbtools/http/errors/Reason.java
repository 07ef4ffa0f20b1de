package oracle.dbtools.http.errors;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.TranslatableMessage;

/**
 * One reason of an HTTP error: what it concerns, and its message.
 */
public final class Reason {
    private Reason(String name, String message) {
        this.name = name;
        this.message = message;
    }

    /**
     * @param name what the reason concerns, such as {@code request}
     *
     * @param message the message
     *
     * @return the reason
     */
    public static Reason reason(String name, TranslatableMessage message) {
        return new Reason(name, message.getMessage());
    }

    /**
     * @param message the message of the error
     *
     * @param cause the failure behind it, or null
     *
     * @return a reason with the message, then one for each other message of the cause and its
     *         causes, named by their class
     */
    public static Iterable<Reason> reasons(String message, Throwable cause) {
        List<Reason> reasons = new ArrayList<>();

        reasons.add(new Reason("error", message));
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().equals(message)) {
                reasons.add(new Reason(t.getClass().getSimpleName(), t.getMessage()));
            }
        }

        return reasons;
    }

    public String name() {
        return name;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return name + ": " + message;
    }

    private final String name;
    private final String message;
}
