package oracle.dbtools.plugin.api.conf;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The definition of a setting: its value type, its default and whether it is a secret. Plug-ins
 * declare settings as static fields named by {@code @Named(key)}.
 */
public final class ConfigurationSetting {
    private ConfigurationSetting(Builder builder) {
        this.type = builder.type;
        this.defaultValue = builder.defaultValue;
        this.description = builder.description;
        this.secure = builder.secure;
        this.status = builder.status;
        this.global = builder.global;
        this.override = builder.override;
    }

    /**
     * @return a builder for a String setting with no default
     */
    public static Builder setting() {
        return new Builder();
    }

    /**
     * @return a setting of the default's type
     */
    public static ConfigurationSetting setting(Object defaultValue) {
        return setting().type(defaultValue.getClass()).defaultValue(defaultValue).build();
    }

    /**
     * @return a setting of the default's type, with a description
     */
    public static ConfigurationSetting setting(Object defaultValue, Translatable description) {
        Builder builder = setting().type(defaultValue.getClass()).defaultValue(defaultValue);
        builder.description = description;

        return builder.build();
    }

    /**
     * @return a builder holding this setting's properties
     */
    public Builder modify() {
        Builder builder = new Builder();
        builder.type = type;
        builder.defaultValue = defaultValue;
        builder.description = description;
        builder.secure = secure;
        builder.status = status;
        builder.global = global;
        builder.override = override;

        return builder;
    }

    public Class<?> type() {
        return type;
    }

    /**
     * @return the default, or null
     */
    public Object defaultValue() {
        return defaultValue;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Converts a configured value to the given type: a value of that type is kept, others are
     * read from their text as String, int, long, boolean, {@link TimeDuration} or
     * {@link TextSecret}.
     *
     * @throws IllegalArgumentException if the text is not of the type
     */
    public static Object convert(Object value, Class<?> type) {
        Class<?> boxed = type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;

        if (value == null || boxed.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();

        if (boxed == String.class) {
            return value.toString();
        }
        else if (boxed == Integer.class) {
            return Integer.valueOf(text);
        }
        else if (boxed == Long.class) {
            return Long.valueOf(text);
        }
        else if (boxed == Boolean.class) {
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Not a boolean: " + text);
            }
            return Boolean.valueOf(text);
        }
        else if (boxed == TimeDuration.class) {
            return TimeDuration.parse(text);
        }
        else if (boxed == TextSecret.class) {
            return new TextSecret(value.toString());
        }
        throw new IllegalArgumentException("Cannot convert a setting to " + type.getName());
    }

    /**
     * Builds a setting.
     */
    public static final class Builder {
        public Builder secure(boolean secure) {
            this.secure = secure;

            return this;
        }

        public Builder status(ConfigurationStatus status) {
            this.status = status;

            return this;
        }

        public Builder type(Class<?> type) {
            this.type = type;

            return this;
        }

        /**
         * @param global whether the setting applies to every pool
         */
        public Builder global(boolean global) {
            this.global = global;

            return this;
        }

        /**
         * @param override whether a pool may override the global value
         */
        public Builder override(boolean override) {
            this.override = override;

            return this;
        }

        public Builder defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;

            return this;
        }

        public ConfigurationSetting build() {
            return new ConfigurationSetting(this);
        }

        private Class<?> type = String.class;
        private Object defaultValue;
        private Translatable description;
        private boolean secure;
        private ConfigurationStatus status;
        private boolean global;
        private boolean override;
    }

    private final Class<?> type;
    private final Object defaultValue;
    private final Translatable description;
    private final boolean secure;
    private final ConfigurationStatus status;
    private final boolean global;
    private final boolean override;
}
