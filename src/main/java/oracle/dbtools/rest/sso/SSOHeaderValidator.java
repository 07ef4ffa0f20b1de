package oracle.dbtools.rest.sso;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Checks the values of the single sign-on headers that a gateway sets.
 */
@Provides
public class SSOHeaderValidator {
    /**
     * @param value a header's value
     * @return the value, trimmed, if it is only printable characters; else null
     */
    public String getValidatedValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.chars().allMatch(c -> c >= 0x20 && c != 0x7f) ? trimmed : null;
    }
}
