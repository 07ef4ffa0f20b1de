package oracle.dbtools.common.util;

/**
 * A required form field is missing.
 */
public class MissingFormFieldException extends Exception {
    public MissingFormFieldException(String field) {
        super("Missing form field: " + field);
        this.field = field;
    }

    /**
     * @return the field's name
     */
    public String missingField() {
        return field;
    }

    private static final long serialVersionUID = 1L;
    private final String field;
}
