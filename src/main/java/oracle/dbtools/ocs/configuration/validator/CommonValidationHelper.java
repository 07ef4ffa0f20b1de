package oracle.dbtools.ocs.configuration.validator;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Helper class for common validation operations used across different configuration classes.
 */
public class CommonValidationHelper {
    /**
     * The name must start with a letter. For example, "pool_1" passes and "1pool" fails.
     */
    private static final Pattern ALPHANUMERIC_UNDERSCORE_NAME = Pattern
            .compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    /**
     * Only lowercase letters are allowed, so "pool_a" passes and "Pool_A" fails.
     */
    private static final Pattern POOL_MAPPING = Pattern
            .compile("^[a-z0-9-._]+$");


    /**
     * Checks if an integer value is zero or greater and adds an error to the list if not.
     *
     * @param errors    The list of validation errors.
     * @param fieldName The name of the field being validated.
     * @param value     The integer value to be checked.
     */
    public static void checkGreaterThanZero(List<String> errors, String fieldName, Integer value) {
        // A null value means unset and is skipped. Zero is accepted, and only negative values are
        // reported.
        if (value != null) {
            if (value < 0) {
                errors.add(String.format("%s must be equal and greater than 0.", fieldName));
            }
        }
    }

    /**
     * Checks the path syntax and adds an error to the list if the syntax is invalid.
     *
     * @param errors    The list of validation errors.
     * @param fieldName field name among error messages
     * @param value     value to be checked
     */
    public static void checkFilePath(List<String> errors, String fieldName, String value) {
        if (value == null) {
            return;
        }
        // Only syntax is checked, against the default file system of the running platform. The
        // path need not exist, and the result can differ between operating systems.
        try {
            // This method throws the exception about the specific issue with path syntax
            Paths.get(value);
        } catch (InvalidPathException e) {
            errors.add(String.format("Invalid file path syntax for %s. ", fieldName));
        }
    }


    /**
     * Check whether input value has correct duration format.
     * A value is valid if the parsed TimeDuration object is enabled and its duration is zero or positive.
     *
     * @param error     Error list to which found validation errors should be added
     * @param fieldName Name of filed that should be validated
     * @param value     value to be check
     */
    public static void checkCorrectRefreshDuration(List<String> error, String fieldName, String value) {
        if (value == null) {
            return;
        }
        try {
            // This method throws an exception about the specific issue with duration syntax
            TimeDuration duration = TimeDuration.parse(value);

            // A disabled or negative duration is still reported, with a message saying the default
            // applies.
            if (!duration.enabled() || duration.duration() < 0) {
                error.add(String.format("Using 2 minutes as the default value of %s ", fieldName));
            }
        } catch (IllegalArgumentException e) {
            error.add(String.format("Ignoring syntactically incorrect time duration value for %s ", fieldName));
        }
    }


    /**
     * Checks if a name consists exclusively of alphabetic characters, numbers, and underscores.
     *
     * @param errors    The list of validation errors.
     * @param fieldName The name of the field being validated.
     * @param value     The value to be checked.
     */
    public static void validateAlphaNumericUnderscore(List<String> errors, String fieldName, String value) {
        if (value == null) {
            return;
        }
        Matcher matcher = ALPHANUMERIC_UNDERSCORE_NAME.matcher(value);
        // Because the pattern is anchored at both ends, find() only succeeds when the whole value
        // matches.
        if (!matcher.find()) {
            errors.add(String.format("Invalid value %s for %s.", value, fieldName));
        }
    }

    /**
     * Checks if the mapping is consists of lowercase alphanumeric, dots, dashes, and underscores
     *
     * @param errors    The list of validation errors.
     * @param fieldName The name of the field being validated.
     * @param value     The value to be checked.
     */
    public static void validatePoolMapping(List<String> errors, String fieldName, String value) {
        if (value == null) {
            return;
        }
        Matcher matcher = POOL_MAPPING.matcher(value);
        if (!matcher.find()) {
            errors.add(String.format("Invalid value %s for %s.", value, fieldName));
        }
    }
}
