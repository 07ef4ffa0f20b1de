package oracle.dbtools.ocs.configuration.validator;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.ocs.configuration.AutoApiSpec;

/**
 * Validator for AutoApiSpec objects: the object's type and name are required, and the name and
 * the alias must be plain identifiers.
 */
public class AutoAPISpecValidator implements ConfigValidator<AutoApiSpec> {

    @Override
    public List<String> validate(AutoApiSpec config) {
        List<String> errors = new ArrayList<>();
        if (config.getDatabaseObjectType() == null) {
            errors.add("databaseObjectType cannot be null or empty");
        }
        if (config.getDatabaseObjectName() == null || config.getDatabaseObjectName().isBlank()) {
            errors.add("databaseObjectName cannot be null or empty");
        }
        CommonValidationHelper.validateAlphaNumericUnderscore(errors, "databaseObjectName", config.getDatabaseObjectName());
        CommonValidationHelper.validateAlphaNumericUnderscore(errors, "alias", config.getAlias());
        return errors;
    }
}
