package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A condition on names that a Data Pump job applies as a metadata filter, such as
 * {@code IN ('EMP','DEPT')} or {@code LIKE 'HR%'}.
 */
public class MetadataFilterExpression {
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expression;
    }

    @JsonProperty("expression")
    String expression;
}
