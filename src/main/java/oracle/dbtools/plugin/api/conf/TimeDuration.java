package oracle.dbtools.plugin.api.conf;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time, or none (disabled). Its text is one or more amounts with a unit, such as
 * {@code 30m}, {@code 1h30m}, {@code 500ms} or {@code -1s}; units are ms, s, m, h and d, and a
 * plain number is seconds.
 */
public final class TimeDuration {
    public TimeDuration(long duration, TimeUnit unit) {
        this(unit.toMillis(duration), true);
    }

    private TimeDuration(long millis, boolean enabled) {
        this.millis = millis;
        this.enabled = enabled;
    }

    /**
     * @return the duration that stands for none
     */
    public static TimeDuration disabled() {
        return DISABLED;
    }

    /**
     * @param text the text
     *
     * @return the duration
     *
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static TimeDuration parse(String text) {
        String trimmed = text == null ? "" : text.trim();

        if (trimmed.matches("-?\\d+")) {
            return new TimeDuration(Long.parseLong(trimmed), TimeUnit.SECONDS);
        }
        if (!trimmed.matches("-?(\\d+(ms|s|m|h|d))+")) {
            throw new IllegalArgumentException("Not a time duration: " + text);
        }
        long millis = 0;
        Matcher m = AMOUNT.matcher(trimmed);

        while (m.find()) {
            millis += Long.parseLong(m.group(1)) * UNITS.get(m.group(2));
        }

        return new TimeDuration(trimmed.startsWith("-") ? -millis : millis, true);
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * @return the duration in milliseconds
     */
    public long duration() {
        return millis;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TimeDuration && ((TimeDuration)obj).millis == millis && ((TimeDuration)obj).enabled == enabled;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis) + (enabled ? 1 : 0);
    }

    @Override
    public String toString() {
        return enabled ? millis + "ms" : "disabled";
    }

    private static final TimeDuration DISABLED = new TimeDuration(0, false);
    private static final Pattern AMOUNT = Pattern.compile("(\\d+)(ms|s|m|h|d)");
    private static final Map<String,Long> UNITS = Map.of("ms", 1L, "s", 1000L, "m", 60_000L, "h", 3_600_000L, "d", 86_400_000L);

    private final long millis;
    private final boolean enabled;
}
