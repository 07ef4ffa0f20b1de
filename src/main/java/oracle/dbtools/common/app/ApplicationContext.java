package oracle.dbtools.common.app;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletContext;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.SensitiveCredentials;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.ords.embed.WebEmbedContext;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * ApplicationContext models a scope with a lifecycle.
 *
 */
public class ApplicationContext implements Closeable {

    /**
     * Constructs a new ApplicationContext for the specified services.
     *
     * @param configurationContext the configuration context
     *
     * @param services the Services builder
     */
    public ApplicationContext(ConfigurationContext configurationContext, Services.Builder services) {
        // Java evaluates the arguments left to right, so conf() gets the Log resolved before
        // withConfigurationContext adds the configuration folder or URI, wallet,
        // ConfigurationContext and secrets folder to the same builder.
        this(
            conf(log(services), configurationContext),
            withConfigurationContext(configurationContext, services)
        );
    }

    /**
     * Extracts or constructs a {@link Log} from the builder services.
     *
     * @param services the builder
     *
     * @return the log
     */
    private static Log log(Services.Builder services) {
        // The Log comes from the first available of: an explicit Log, an EntryPointSink log sink,
        // a SystemState, and finally FallbackLog.
        InstanceProvider<Log> explicit = services.select(Log.class);

        if (explicit.isAvailable()) {
            return explicit.get();
        }

        InstanceProvider<LogSink> sink = services.select(LogSink.class);

        if (sink.isAvailable() && sink.get() instanceof EntryPointSink) {
            EntryPointSink logSink = (EntryPointSink)sink.get();
            Log log = new LogPipe(logSink.context().clock(), logSink);

            return log;
        }

        InstanceProvider<SystemState> system = services.select(SystemState.class);

        if (system.isAvailable()) {
            EntryPointSink systemSink = EntryPointSink.using(system.get());
            Log log = new LogPipe(systemSink.context().clock(), systemSink);

            return log;
        }

        return FallbackLog.log();
    }

    /**
     * Constructs a new ApplicationContext for the specified services.
     *
     * @param conf the configuration settings
     *
     * @param services the Services builder
     *
     */
    private ApplicationContext(SecureConfiguration conf, Services.Builder services) {
        // The Log is resolved again from the builder, which by now may hold the entries added by
        // withConfigurationContext.
        Log log = log(services);

        ConfigurationSettings settings = new ConfigurationSettings(log, conf);

        // These are set before the scope is built, so application-scoped services can depend on
        // them. The JVM default locale is captured once, at construction.
        services.set(Locale.class, Locale.getDefault());
        services.set(LocalePreference.class, oracle.dbtools.common.locale.LocalePreference.DEFAULT);

        // Secret settings are discovered before build() so that they are part of the built
        // application scope.
        Services.Builder withConfigurationSettingValues = settings.inject(services);
        SensitiveCredentials.discoverSecretSettings(services);

        this.services = withConfigurationSettingValues.build("Application Scope");

        // Each lifecycle is started in the order returned here. If a startup throws, later
        // lifecycles are not started and construction fails.
        Iterable<ApplicationLifeCycle> hasLifeCycles = this.services.acquireAll(APPLICATION_LIFECYCLE, true);

        for (ApplicationLifeCycle hasLifeCycle : hasLifeCycles) {
            hasLifeCycle.startup(this);
        }
    }

    /**
     * Closes the application context and associated services.
     */
    @Override
    public void close() throws IOException {
        // The lifecycles are copied into a list so they can be walked backwards. Shutdown runs in
        // reverse of startup order, and the services are closed only after every shutdown has
        // returned.
        List<ApplicationLifeCycle> all = new ArrayList<>();
        Iterable<ApplicationLifeCycle> hasLifeCycles = services.acquireAll(APPLICATION_LIFECYCLE, true);

        Iterables.add(all, hasLifeCycles);

        ListIterator<ApplicationLifeCycle> iter = all.listIterator(all.size());

        while (iter.hasPrevious()) {
            ApplicationLifeCycle hasLifeCycle = iter.previous();
            hasLifeCycle.shutdown(this);
        }

        services.close();
    }

    /**
     * Returns the application scoped services.
     *
     * @return the services
     */
    public Services services() {
        return services;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApplicationContext [services=");
        builder.append(services);
        builder.append("]");

        return builder.toString();
    }

    /**
     * Creates a Services builder using the specified ClassLoader.
     *
     * @param classLoader the class loader
     *
     * @return a Service builder
     */
    public static Services.Builder using(ClassLoader classLoader) {
        ServiceSet services = ServiceSet.load(classLoader);

        return Services.builder().services(services);
    }

    /**
     * Constructs an ApplicationContext for a web application. The given {@link TypeReflections}
     * defines the types of dependency injection services for the application scope.
     *
     * @param embed the web application
     *
     * @param types the type reflections
     *
     * @param modules the dependency injection modules
     *
     * @return the application context
     *
     * @throws IOException if an I/O error occurs
     */
    public static ApplicationContext using(WebEmbedContext embed, TypeReflections types, Iterable<DependencyInjectionModule> modules) throws IOException {
        // The order matters: the builder is assembled, the explicit instances are applied, then
        // modules configure the scope, and only then is the context constructed and published.
        ServletContext context = embed.servletContext();
        Services.Builder scope = ApplicationContext.services(embed, types);

        scope.set(Level.class, Level.INFO);

        // set the web SystemState in the service builder
        SystemState system = system(embed);

        scope.set(SystemState.class, system);

        // When the servlet context carries no explicit instances, the sinks of the web SystemState
        // are attached instead.
        Instances explicitInstances = (Instances)context.getAttribute(ApplicationContext.INJECTABLE_INSTANCES);
        ConfigurationContext injected = null;

        if (explicitInstances == null) {
            // if no instances are provided by the web context
            // then the sinks of the web SystemState are attached.
            EntryPointSink.using(system).inject(scope);
        }
        else {
            for (Map.Entry<TypeQualifier<?>,InstanceProvider<?>> entry : explicitInstances.entries()) {
                TypeQualifier<?> typeQualifier = entry.getKey();
                InstanceProvider<?> provider = entry.getValue();

                // Providers with several instances are added one by one and are never checked for
                // the ConfigurationContext qualifier.
                if (provider.hasMultiple()) {
                    for (Object instance : provider) {
                        scope.add(typeQualifier, instance);
                    }

                    continue;
                }

                Object instance = provider.get();

                // An injected ConfigurationContext gets the resource templates default applied. It
                // then replaces the one that configurationContext(embed) would otherwise build.
                if (PROVIDES_CONFIGURATION_CONTEXT.equals(typeQualifier)) {
                    injected = (ConfigurationContext)instance;
                    injected = enableResourceTemplates(injected);
                    scope.set(typeQualifier, injected);
                }
                else {
                    scope.set(typeQualifier, instance);
                }
            }
        }

        ContextPath contextPath = ContextPaths.instance().contextPath(context);

        scope.set(ContextPath.class, contextPath);
        scope.set(ServletContext.class, context);

        // use the injected configuration context if available;
        // otherwise, construct a configuration context for the
        // web application.
        ConfigurationContext conf = (injected == null) ? configurationContext(embed) : injected;

        // Each module is registered, its types are added, and then it configures the scope.
        // Modules run after all built-in entries, so they see them.
        for (DependencyInjectionModule module : modules) {
            scope.add(DependencyInjectionModule.class, module);
            scope.add(module.types());
            module.configureApplicationScope(scope);
        }

        ApplicationContext app = new ApplicationContext(conf, scope);

        // The context is published only after construction, which means after every lifecycle
        // startup has completed. WSEntryFilter reads it under this attribute in init().
        context.setAttribute(APPLICATION_CONTEXT, app);

        return app;
    }

    /**
     * Extracts and returns the services builder for the application scope.
     *
     * @param webapp the web application
     *
     * @param types the plugin type reflections
     *
     * @return the service builder
     */
    private static Services.Builder services(WebEmbedContext webapp, TypeReflections types) {
        ServletContext context = webapp.servletContext();
        @SuppressWarnings("unchecked")
        Iterable<Class<?>> explicitServices = (Iterable<Class<?>>)context.getAttribute(ApplicationContext.INJECTABLE_SERVICES);
        // The class list in INJECTABLE_SERVICES takes precedence. Without it, null or empty types
        // fall back to loading services from the servlet context class loader.
        Services.Builder scope = (explicitServices == null)
            ? (NullOrEmpty.nullOrEmpty(types)
                ? ApplicationContext.using(context.getClassLoader())
                : Services.builder().add(types))
            : ApplicationContext.using(explicitServices);

        return scope;
    }

    /**
     * If global settings fail to load, REMOTE and OCI states fail fast with IllegalStateException.
     * Any other state logs the error and continues with an empty configuration.
     */
    private static SecureConfiguration conf(Log log, ConfigurationContext configurationContext) {
        try {
            return configurationContext.globalSettings();
        }
        catch (IOException e) {
            switch (configurationContext.state()) {
                case REMOTE:
                    throw new IllegalStateException(e);
                case OCI:
                    throw new IllegalStateException(e);
                default:
                    log.severe(e);

                    return ConfigurationMap.empty();
            }
        }
    }

    /**
     * Constructs a configuration set for the embedded web application.
     *
     * @param embed the servlet context
     *
     * @return the configuration settings
     *
     * @throws IOException if an I/O error occurs loading configuration
     *         settings
     */
    private static ConfigurationContext configurationContext(WebEmbedContext embed) throws IOException {
        // A ConfigurationContext from the explicit instances is returned as is, without
        // enableResourceTemplates. Otherwise the wallet is taken from the explicit instances, and
        // it stays null when none is given.
        Wallet wallet = null;
        // if there is injected services then reuse them where possible
        Instances explicitInstances = (Instances)embed.servletContext().getAttribute(ApplicationContext.INJECTABLE_INSTANCES);
        if (explicitInstances != null) {
            InstanceProvider<ConfigurationContext> existing = explicitInstances.select(ConfigurationContext.class);

            if (existing.isAvailable()) {
                return existing.get();
            }
            wallet = explicitInstances.select(Wallet.class).getOrNull();
        }
        ConfigurationContext conf = enableResourceTemplates(ConfigurationContext.
                                                              builder().
                                                              wallet(wallet).
                                                              using(embed.servletContext(), embed.getProperties()).
                                                              build());

        return conf;
    }

    /**
     * Sets the resource templates setting when it is not configured.
     * Resource templates are enabled only for an existing legacy
     * configuration folder.
     */
    private static ConfigurationContext enableResourceTemplates(ConfigurationContext conf) throws IOException {
        // An explicit resource.templates.enabled value is always kept. When the value is absent,
        // it becomes "true" only for a legacy context whose folder exists; otherwise it is
        // "false". Only that case returns a modified copy.
        SecureConfiguration configurationSettings = conf.globalSettings();
        String existing = configurationSettings.get("resource.templates.enabled");

        if (existing == null) {
            boolean enableResourceTemplates = false;

            if (conf.isLegacy() && conf.folder() != null) {
                if (Files.exists(conf.folder())) {
                    enableResourceTemplates = true;
                }
            }

            return conf.modify().override("resource.templates.enabled", new TextImpl(Boolean.toString(enableResourceTemplates))).build();
        }

        return conf;
    }

    /**
     * Injects the configured secrets folder into the default injection
     * services, if the folder exists.
     *
     * @param configurationContext the configuration context
     *
     * @param services the builder
     */
    private static void injectSecrets(ConfigurationContext configurationContext, Services.Builder services) {
        // The secrets path is resolved on the FileSystem of the configuration folder and is
        // injected only if it exists. An IOException is logged at fine level, and no secrets entry
        // is set.
        try {
            String secrets = configurationContext.globalSettings().get("secrets-folder");

            if (secrets != null) {
                FileSystem fileSystem = configurationContext.folder().getFileSystem();
                Path secretsPath = fileSystem.getPath(secrets);

                if (Files.exists(secretsPath)) {
                    services.set(TypeQualifier.named(Path.class, "secrets-folder"), secretsPath);
                }
            }
        }
        catch (IOException e) {
            configurationContext.log().fine(e);
        }
    }

    /**
     * Returns the SystemState for the web application.
     *
     * An injected SystemState is used with its arguments cleared;
     * otherwise the default web application SystemState, which has
     * no arguments and uses System.out and System.err.
     *
     * @param embed the servlet context
     *
     * @return the system state
     */
    private static SystemState system(WebEmbedContext embed) {
        ServletContext context = embed.servletContext();
        Instances explicitInstances = (Instances)context.getAttribute(ApplicationContext.INJECTABLE_INSTANCES);
        SystemState system = DEFAULT_WEB_SYSTEM_STATE;

        if (explicitInstances != null) {
            InstanceProvider<SystemState> instance = explicitInstances.select(SystemState.class);

            if (instance.isAvailable()) {
                // An injected SystemState is rebuilt with no arguments, so its command-line
                // arguments do not reach the web application.
                system = instance.get().modify().args(_NO_ARGS).build();
            }
        }

        return system;
    }

    /**
     * Constructs a dependency injection scope for the specified classes.
     *
     * @param services the services
     *
     * @return the builder
     */
    private static Services.Builder using(Iterable<Class<?>> services) {
        ServiceSet serviceSet = ServiceSet.types(services);
        return Services.builder().services(serviceSet);
    }

    /**
     * Injects the specified configuration context into the services.
     *
     * @param configurationContext the configuration context
     *
     * @param services the services
     *
     * @return the services
     */
    private static Services.Builder withConfigurationContext(ConfigurationContext configurationContext, Services.Builder services) {
        // If either argument is null, the builder is returned unchanged. REMOTE contexts expose
        // their URI as "conf-uri", LEGACY and LOCAL expose their folder as "conf-folder", and any
        // other state exposes neither.
        if (configurationContext != null && services != null) {
            switch (configurationContext.state()) {
                case REMOTE: {
                    URI configurationURI = configurationContext.uri();
                    services.set(NAMED_CONFIGURATION_URI, configurationURI);

                    break;
                }

                case LEGACY:
                case LOCAL: {
                    Path configurationFolder = configurationContext.folder();
                    services.set(NAMED_CONFIGURATION_FOLDER, configurationFolder);

                    break;
                }

                default:
                    break;
            }

            Wallet wallet = configurationContext.wallet();

            if (wallet != null) {
                services.set(Wallet.class, wallet);
            }

            services.set(ConfigurationContext.class, configurationContext);

            // adds the secrets folder path, if present
            injectSecrets(configurationContext, services);
        }

        return services;
    }

    /**
     * Builder for an ApplicationContext.
     */
    public static class Builder {
        /**
         * Builds the ApplicationContext.
         *
         * @return the application context
         */
        public ApplicationContext build() {
            // Neither conf nor services is checked here; both are passed as they stand to the
            // private constructor.
            return new ApplicationContext(conf, services);
        }

        /**
         * Sets the secured-configuration settings.
         *
         * @param conf the configuration
         *
         * @return this builder
         */
        public Builder conf(SecureConfiguration conf) {
            this.conf = conf;

            return this;
        }

        /**
         * Sets the services builder.
         *
         * @param services the services
         *
         * @return the application builder
         */
        public Builder services(Services.Builder services) {
            this.services = services;

            return this;
        }

        private SecureConfiguration conf;
        private Services.Builder services;
    }

    /**
     * This is the servlet context attribute under which using(WebEmbedContext, ...) publishes the
     * constructed context.
     */
    public static final String APPLICATION_CONTEXT = ApplicationContext.class.getName();

    /**
     * Name of the servlet context attribute for the set of explicit instances.
     */
    public static final String INJECTABLE_INSTANCES = "application.context.injectable.instances";

    /**
     * Name of the servlet context attribute for the set of explicit classes.
     */
    public static final String INJECTABLE_SERVICES = "application.context.injectable.services";

    /**
     * TypeQualifier for accessing the configuration folder.
     */
    static final TypeQualifier<Path> NAMED_CONFIGURATION_FOLDER = TypeQualifier.named(Path.class, "conf-folder");

    /**
     * Empty String array.
     */
    private static final String[] _NO_ARGS = new String[0];

    /**
     * TypeQualifier for the Life Cycle relevant to the Application
     */
    private static final TypeQualifier<ApplicationLifeCycle> APPLICATION_LIFECYCLE = TypeQualifier.provides(ApplicationLifeCycle.class);

    /**
     * Default web SystemState.
     */
    private static final SystemState DEFAULT_WEB_SYSTEM_STATE = SystemState.getInstance()
                                                        .modify()
                                                            .err(System.err)
                                                            .out(System.out)
                                                            .args(_NO_ARGS)
                                                        .build();

    private static final TypeQualifier<URI> NAMED_CONFIGURATION_URI = TypeQualifier.named(URI.class, "conf-uri");

    /**
     * Indicates that a plugin provides an injected ConfigurationContext.
     */
    private static final TypeQualifier<ConfigurationContext> PROVIDES_CONFIGURATION_CONTEXT = TypeQualifier.provides(ConfigurationContext.class);

    private final Services services;
}
