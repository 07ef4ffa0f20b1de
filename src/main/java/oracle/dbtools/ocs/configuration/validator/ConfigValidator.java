package oracle.dbtools.ocs.configuration.validator;

import java.util.List;

/**
 * Checks one kind of configuration object.
 *
 * @param <T> the kind
 */
public interface ConfigValidator<T> {
    /**
     * @param config the object
     * @return the errors found, empty if none
     */
    List<String> validate(T config);
}
