package oracle.dbtools.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A version such as {@code 26.1} or {@code 24.2.0}, ordered by its numbers from the left; missing
 * numbers count as 0, so {@code 26.1} equals {@code 26.1.0}. Whatever follows the leading digits
 * of a part is ignored ({@code 23.1.0-rc} is {@code 23.1.0}); a part without digits counts as 0.
 */
public final class Version implements Comparable<Version> {
    public Version(String text) {
        this.text = text;
        for (String part : text.trim().split("\\.")) {
            int digits = 0;

            while (digits < part.length() && Character.isDigit(part.charAt(digits))) {
                digits++;
            }
            numbers.add(digits == 0 ? 0 : Long.parseLong(part.substring(0, digits)));
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.size(), other.numbers.size()); i++) {
            int compared = Long.compare(i < numbers.size() ? numbers.get(i) : 0, i < other.numbers.size() ? other.numbers.get(i) : 0);

            if (compared != 0) {
                return compared;
            }
        }

        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version && compareTo((Version)other) == 0;
    }

    @Override
    public int hashCode() {
        int last = numbers.size();

        while (last > 0 && numbers.get(last - 1) == 0) {
            last--;
        }

        return numbers.subList(0, last).hashCode();
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
    private final List<Long> numbers = new ArrayList<>();
}
