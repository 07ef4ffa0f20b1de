package oracle.dbtools.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of a request's form ({@code application/x-www-form-urlencoded}).
 */
public final class FormFields {
    public FormFields(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @return the field's value, or null if the form lacks it
     */
    public String get(String name) {
        return request.getParameter(name);
    }

    /**
     * @return the field's value
     * @throws MissingFormFieldException if the form lacks it or it is empty
     */
    public String getRequiredField(String name) throws MissingFormFieldException {
        String value = get(name);

        if (value == null || value.isEmpty()) {
            throw new MissingFormFieldException(name);
        }

        return value;
    }

    private final HttpServletRequest request;
}
