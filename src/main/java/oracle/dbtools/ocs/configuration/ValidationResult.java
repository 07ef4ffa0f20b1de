package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * A configuration object read from a document, or null when it could not be read, with the
 * errors found.
 */
public class ValidationResult {
    private final Object config;
    private final List<String> errors;

    public ValidationResult(Object config, List<String> errors) {
        this.config = config;
        this.errors = errors;
    }

    public Object getConfig() {
        return config;
    }

    public List<String> getErrors() {
        return errors;
    }
}
