package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.common.base.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.ocs.configuration.validator.AutoAPISpecValidator;
import oracle.dbtools.ocs.configuration.validator.GlobalConfigValidator;
import oracle.dbtools.ocs.configuration.validator.PoolConfigValidator;

/**
 * Factory class for creating instances of configuration classes from JSON strings,
 * validating the deserialized objects, and handling any errors during the process.
 */
public class OrdsConfigurationFactory {
    /**
     * Creates an OrdsConfig object from a JSON string.
     *
     * @param jsonString The JSON string representing the ORDS configuration.
     * @param validate   If set to true, the input ordsConfig is validated; otherwise, it is not validated.
     * @return A ValidationResult holding the deserialized OrdsConfig object, or null if deserialization fails.
     * Note : Users should call getErrors to get the list of validation errors that needed to be fixed.
     */
    public static ValidationResult createOrdsConfiguration(String jsonString, boolean validate) {
        // One error list is shared by deserialization, OpenAPI parsing and validation, so the
        // caller gets every problem in a single ValidationResult.
        List<String> errors = new ArrayList<>();
        OrdsConfig ordsConfig = deserializeJson(jsonString, OrdsConfig.class, errors);
        // A null config means either null or empty input (no error is recorded) or a JSON failure
        // (its message is recorded). Empty input therefore yields a null config with an empty
        // error list.
        if (ordsConfig == null) {
            return new ValidationResult(null, errors);
        }

        //Pool Config
        List<PoolConfig> poolConfigs = ordsConfig.getPools();
        // OpenAPI content is parsed before the validate check, so parser messages can appear even
        // when validate is false. Each parsed spec is attached to its ApiSpec.
        processPoolApiSpecs(poolConfigs, errors);

        if (!validate) {
            return new ValidationResult(ordsConfig, errors);
        }

        //Global Config
        GlobalConfig globalConfig = ordsConfig.getGlobal();
        // The global section is optional and is only validated when present.
        if (globalConfig != null) {
            GlobalConfigValidator globalConfigValidator = new GlobalConfigValidator();
            errors.addAll(globalConfigValidator.validate(globalConfig));
        }
        // Pool validation also checks every AutoApiSpec nested in each pool.
        validatePoolConfigs(poolConfigs, errors);

        return new ValidationResult(ordsConfig, errors);
    }

    /**
     * Validates an OrdsConfig object.
     *
     * @param jsonString The JSON string representing the ordsConfig to validate.
     * @return List of validation errors. Empty if no errors.
     */
    @SuppressWarnings("SameParameterValue")
    public static List<String> validateOrdsConfiguration(String jsonString) {
        // Null or empty input returns an empty list, the same as a valid config.
        return createOrdsConfiguration(jsonString, true).getErrors();
    }

    /**
     * Creates a PoolConfig object from a JSON string and if ValidationResult return empty list then success
     *
     * @param jsonString The JSON string representing the pool configuration.
     * @param validate   If set to true, the input poolConfig is validated; otherwise, it is not validated.
     * @return A ValidationResult holding the deserialized PoolConfig object, or null if deserialization fails.
     */
    public static ValidationResult createPoolConfiguration(String jsonString, boolean validate) {
        List<String> errors = new ArrayList<>();

        PoolConfig config = deserializeJson(jsonString, PoolConfig.class, errors);
        if (config == null) {
            return new ValidationResult(null, errors);
        }

        // The single pool is wrapped in a list so the same helpers as the full ORDS config path
        // can be reused.
        processPoolApiSpecs(Collections.singletonList(config), errors);
        if (!validate) {
            return new ValidationResult(config, errors);
        }
        validatePoolConfigs(Collections.singletonList(config), errors);
        return new ValidationResult(config, errors);
    }

    /**
     * Validates a PoolConfig object.
     *
     * @param jsonString The JSON string representing the pool configuration to validate.
     * @return List of validation errors. Empty if no errors and valid.
     */
    @SuppressWarnings("SameParameterValue")
    public static List<String> validatePoolConfiguration(String jsonString) {
        return createPoolConfiguration(jsonString, true).getErrors();
    }

    /**
     * Creates a GlobalConfig object from a JSON string and if ValidationResult return empty list then success.
     *
     * @param jsonString The JSON string representing the global configuration.
     * @param validate   If set to true, the input globalConfig is validated; otherwise, it is not validated.
     * @return A ValidationResult holding the deserialized GlobalConfig object, or null if deserialization fails.
     * Note : Users should call getErrors to get the list of validation errors that needed to be fixed.
     */
    public static ValidationResult createGlobalConfiguration(String jsonString, boolean validate) {
        List<String> errors = new ArrayList<>();

        GlobalConfig config = deserializeJson(jsonString, GlobalConfig.class, errors);

        // Global config has no OpenAPI content to process; only the validator runs.
        if (validate && (config != null)) {
            GlobalConfigValidator globalConfigValidator = new GlobalConfigValidator();
            errors.addAll(globalConfigValidator.validate(config));
            return new ValidationResult(config, errors);
        }
        return new ValidationResult(config, errors);
    }

    /**
     * Creates an ApiSpec object from a JSON string representing ApiSpec configuration.
     * The OpenAPI content is parsed in either case; no further validation is applied.
     *
     * @param jsonString The JSON string representing the ApiSpec configuration.
     * @param validate   Validation flag; currently does not change the result.
     * @return A ValidationResult holding the deserialized ApiSpec object, or null if deserialization fails.
     */
    public static ValidationResult createApiSpecConfiguration(String jsonString, boolean validate) {
        List<String> errors = new ArrayList<>();
        ApiSpec config = deserializeJson(jsonString, ApiSpec.class, errors);
        if (config == null) {
            return new ValidationResult(null, errors);
        }
        // The OpenAPI result is assigned even when it is null (empty content or a parse failure),
        // so the ApiSpec never keeps an earlier model.
        OpenAPI openAPI = createApiSpec(config.getContent(), errors);
        config.setOpenAPI(openAPI);
        if (!validate) {
            return new ValidationResult(config, errors);
        }
        return new ValidationResult(config, errors);
    }

    /**
     * Validates a GlobalConfig object.
     *
     * @param jsonString The JSON string representing the global configuration to validate.
     * @return List of validation errors. Empty if no errors and valid.
     */
    @SuppressWarnings("SameParameterValue")
    public static List<String> validateGlobalConfiguration(String jsonString) {
        return createGlobalConfiguration(jsonString, true).getErrors();
    }

    /**
     * Creates an AutoApiSpec object from a JSON string representing AutoApiSpec configuration.
     *
     * @param jsonString The JSON string representing the AutoApiSpec configuration.
     * @param validate   If set to true, the input autoApiSpec is validated; otherwise, it is not validated.
     * @return A ValidationResult holding the deserialized AutoApiSpec object, or null if deserialization fails.
     */
    public static ValidationResult createAutoSpecConfiguration(String jsonString, boolean validate) {
        List<String> errors = new ArrayList<>();
        AutoApiSpec config = deserializeJson(jsonString, AutoApiSpec.class, errors);
        // Only the AutoApiSpec itself is validated; nothing is parsed beforehand.
        if (validate && (config != null)) {
            validateAutoSpec(errors, config);
            return new ValidationResult(config, errors);
        }
        return new ValidationResult(config, errors);
    }

    /**
     * Validates an ApiSpec object.
     *
     * @param jsonString The JSON string representing the ApiSpec configuration to validate.
     * @return List of validation errors. Empty if no errors and valid.
     */
    @SuppressWarnings("SameParameterValue")
    public static List<String> validateApiSpecConfiguration(String jsonString) {
        return createApiSpecConfiguration(jsonString, true).getErrors();
    }

    /**
     * Returns null in two cases: silently for null or empty input, or after recording the Jackson
     * message for malformed or mismatched JSON.
     */
    private static <T> T deserializeJson(String jsonString, Class<T> clazz, List<String> errors) {
        if (jsonString == null || Strings.isNullOrEmpty(jsonString)) {
            return null;
        }
        // A new mapper is built on every call; nothing is cached between calls.
        ObjectMapper mapper = getObjectMapper();
        try {
            return mapper.readValue(jsonString, clazz);
        } catch (JsonProcessingException e) {
            errors.add(e.getMessage());
            return null;
        }
    }

    /**
     * Validates an AutoApiSpec object.
     *
     * @param jsonString The JSON string representing the AutoApiSpec configuration to validate.
     * @return List of validation errors. Empty if no errors and valid.
     */
    @SuppressWarnings("SameParameterValue")
    public static List<String> validateAutoSpecConfiguration(String jsonString) {
        return createAutoSpecConfiguration(jsonString, true).getErrors();
    }

    /**
     * Creates an OpenAPI object from a Swagger string and validates it.
     *
     * @param swaggerString The Swagger string representing the OpenAPI specification.
     * @param errors        List to store validation errors.
     * @return The parsed OpenAPI object, or null if the string is empty or parsing fails.
     */
    public static OpenAPI createApiSpec(String swaggerString, List<String> errors) {
        if (Strings.isNullOrEmpty(swaggerString)) {
            return null;
        }
        // Parser messages (warnings as well as errors) are copied as-is into the caller's list.
        SwaggerParseResult result = new OpenAPIV3Parser().readContents(swaggerString, null, null);

        if (!result.getMessages().isEmpty()) {
            errors.addAll(result.getMessages());
        }
        OpenAPI openAPI = result.getOpenAPI();
        // A generic message is added when no model is produced, so one bad document can add
        // several entries.
        if (openAPI == null) {
            errors.add("Failed to parse OpenAPI file.");
        }
        return openAPI;
    }

    /**
     * A null pool list is tolerated. Errors are appended pool by pool: each pool's own checks come
     * first, then its AutoApiSpecs.
     */
    private static void validatePoolConfigs(List<PoolConfig> poolConfigs, List<String> errors) {
        if (poolConfigs != null) {
            PoolConfigValidator poolConfigValidator = new PoolConfigValidator();
            for (PoolConfig poolConfigItem : poolConfigs) {
                errors.addAll(poolConfigValidator.validate(poolConfigItem));

                List<AutoApiSpec> autoApiSpecs = poolConfigItem.getAutoApiSpecs();
                if (autoApiSpecs != null) {
                    for (AutoApiSpec autoApiSpecItem : autoApiSpecs) {
                        validateAutoSpec(errors, autoApiSpecItem);
                    }
                }
            }
        }
    }

    private static void validateAutoSpec(List<String> errors, AutoApiSpec config) {
        AutoAPISpecValidator autoAPISpecValidator = new AutoAPISpecValidator();
        errors.addAll(autoAPISpecValidator.validate(config));
    }

    /**
     * A null or empty pool list, or a pool without apiSpecs, is skipped. The model is set only on
     * a successful parse, so a failed parse leaves the field as deserialized.
     */
    private static void processPoolApiSpecs(List<PoolConfig> poolConfigs, List<String> errors) {
        if (poolConfigs != null && !poolConfigs.isEmpty()) {
            poolConfigs.forEach(poolConfigItem -> Optional.ofNullable(poolConfigItem.getApiSpecs())
                    .ifPresent(apiSpecs -> apiSpecs.forEach(apiSpecItem -> {
                        OpenAPI openAPI = createApiSpec(apiSpecItem.getContent(), errors);
                        if (openAPI != null) {
                            apiSpecItem.setOpenAPI(openAPI);
                        }
                    })));
        }
    }

    /**
     * Obtain ObjectMapper.
     * @return ObjectMapper.
     */
    private static ObjectMapper getObjectMapper(){
        // Error messages include source text in their locations, and unknown fields are ignored,
        // so a misspelled key is silently dropped. Property names and enum values match regardless
        // of case.
        return JsonMapper.builder()
                .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION.mappedFeature())
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                .build();
    }
}
