/*
 * Declares the two configuration settings of the feature. The first is an undocumented, secure
 * text-secret encryption key. The second is an undocumented boolean flag, defaulting to false,
 * that the servlets name in @EnabledBy. The @Named strings repeat the public key constants by
 * value, so renaming one side means renaming the other.
 */
package oracle.dbtools.baas;

import jakarta.inject.Named;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class BAASSettings {

	/**
	 * Builds setting descriptions from the BAAS message bundle.
	 */
	private final static Translatable message(String messageId, Object... arguments) {
		return BAASMessages.from(messageId, arguments);
	}
	
	public final static String BAAS_ENC_KEY = "baas.secret.encKey";
	public final static String BAAS_FEATURE = "feature.baas.enabled";
	public final static boolean BAAS__FEATURE_DEFAULT = false;

	@Named("baas.secret.encKey")
	private final static ConfigurationSetting _BAAS_ENC_KEY = ConfigurationSetting.setting().secure(true).status(ConfigurationStatus.UNDOCUMENTED).type(TextSecret.class).build();

	@Named("feature.baas.enabled")
	private final static ConfigurationSetting _BAAS_FEATURE = ConfigurationSetting.setting(BAASSettings.BAAS__FEATURE_DEFAULT, message("BAAS_CONFIGURATION_LEVEL_DESCRIPTION")).modify().status(ConfigurationStatus.UNDOCUMENTED).build();

}
