package oracle.dbtools.dbapi.apex;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * How an imported application subscribes to its master applications: one of the modes 1 to 4.
 */
public final class SubscriptionMode {
    private SubscriptionMode(int number) {
        this.number = number;
    }

    /**
     * @param param the subscription_mode parameter
     *
     * @throws BadRequestException if it is not a mode's number
     */
    public static SubscriptionMode fromParam(String param) {
        String number = param.trim();

        if (!number.matches("[1-4]")) {
            throw new BadRequestException(Reason.reason("request",
                new TranslatableMessage(DBAPIMessages.class, "APEXlangSubscriptionModeNotSupported", "Invalid request parameters", param)));
        }

        return new SubscriptionMode(Integer.parseInt(number));
    }

    public int getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }

    private final int number;
}
