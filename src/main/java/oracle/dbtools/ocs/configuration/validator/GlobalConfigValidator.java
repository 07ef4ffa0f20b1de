package oracle.dbtools.ocs.configuration.validator;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.ocs.configuration.CertificateBundle;
import oracle.dbtools.ocs.configuration.GlobalConfig;

/**
 * Validator for GlobalConfig objects.
 * Implements the ConfigValidator interface for GlobalConfig.
 */
public class GlobalConfigValidator implements ConfigValidator<GlobalConfig> {

    /**
     * Validates the GlobalConfig object for common requirements.
     *
     * @param config The GlobalConfig object to be validated.
     * @return List of validation errors. Empty if no errors and valid.
     */
    @Override
    public List<String> validate(GlobalConfig config) {
        // A fresh list is returned on each call. The config must be non-null, and null fields are
        // skipped by the helpers.
        List<String> errors = new ArrayList<>();

        // Validate non-negative numeric values if they exist
        CommonValidationHelper.checkGreaterThanZero(errors, "httpPort", config.getHttpPort());
        // A port of 0 passes; only negative ports are reported.
        CommonValidationHelper.checkGreaterThanZero(errors, "httpsPort", config.getHttpsPort());

        //Validate a path of the SSL certificate
        CertificateBundle certificateBundle = config.getCertificateBundle();
        // The public certificate and the key are optional independently; each path is checked only
        // if its entry exists.
        if (certificateBundle != null) {
            if (certificateBundle.getCertificatePublic() != null) {
                CommonValidationHelper.checkFilePath(errors, "certificatePublicPath",
                        certificateBundle.getCertificatePublic().getPath());
            }
            if (certificateBundle.getCertificateKey() != null) {
                CommonValidationHelper.checkFilePath(errors, "keyPath",
                        certificateBundle.getCertificateKey().getPath());
            }
        }

        //Validate a standalone document root if it exists
        CommonValidationHelper.checkFilePath(errors, "documentRoot", config.getDocumentRoot());

        //Validate configRefreshInterval in correct format
        CommonValidationHelper.checkCorrectRefreshDuration(errors, "configRefreshInterval",
                config.getConfigRefreshInterval());

        return errors;
    }
}
