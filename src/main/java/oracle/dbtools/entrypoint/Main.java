package oracle.dbtools.entrypoint;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.component.LifeCycle;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.OrdsConfigurationFactory;
import oracle.dbtools.ocs.configuration.ValidationResult;
import oracle.dbtools.ords.embed.WebEmbedContext;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.websocket.WSEntryFilter;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoServer;
import oracle.ml.MongoSharedServices;

/**
 * Starts the server with a configuration folder: {@code java -jar server.jar <folder>}. The
 * folder's {@code settings.properties} gives the port ({@code standalone.http.port}, default
 * 8080), the context path ({@code standalone.context.path}, default the root) and the settings of
 * the plug-ins. With {@code mongo.enabled=true} it also starts the document store's wire-protocol
 * listener ({@link MongoServer}) on {@code mongo.port} (default 27017) of {@code mongo.host}
 * (default the loopback address), whose databases are the schemas of the pool {@code default}
 * ({@code pool.default.url}); it adds each command's line to the file {@code mongo.access.log}
 * names, if set.
 * <p>
 * With {@code configuration.document}, the path of an instance configuration document (which
 * stands in for the central configuration server), the server runs in the REMOTE state: the
 * document's global settings go over the folder's, its pools serve the requests by tenant, and it
 * is the {@link OCIConfiguration} of the application scope. A document with errors stops the start.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length == 0 ? "conf" : args[0])).join();
    }

    /**
     * Builds the application scope from the plug-in classes and the configuration folder, and
     * serves it: the plug-in servlets through the {@link Dispatcher}, and {@link WSEntryFilter} on
     * {@code /baas-realtime/*}. Stopping the server, or the process, closes the application scope.
     *
     * @param conf the configuration folder
     *
     * @return the started server
     *
     * @throws Exception if the server cannot start
     */
    public static Server start(Path conf) throws Exception {
        Properties properties = new Properties();
        properties.setProperty(ConfigurationContext.CONF_FOLDER, conf.toString());
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        String document = ConfigurationContext.builder().using(context.getServletContext(), properties).build().globalSettings().get(DOCUMENT);
        List<DependencyInjectionModule> modules = document == null ? List.of() : List.of(remote(Paths.get(document), properties));
        SecureConfiguration settings = ConfigurationContext.builder().using(context.getServletContext(), properties).build().globalSettings();
        ServiceSet types = ServiceSet.load(Main.class.getClassLoader());
        Server server = new Server(Integer.parseInt(setting(settings, "standalone.http.port", "8080")));

        context.setContextPath(setting(settings, "standalone.context.path", "/"));
        context.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(ServletContextEvent event) {
                try {
                    ApplicationContext.using(new WebEmbedContext(event.getServletContext(), properties), types, modules);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void contextDestroyed(ServletContextEvent event) {
                try {
                    ((ApplicationContext)event.getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT)).close();
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        context.addFilter(new FilterHolder(new WSEntryFilter()), "/baas-realtime/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new Dispatcher(types)), "/*");
        server.setHandler(context.get());
        server.setStopAtShutdown(true);
        server.start();
        if (Boolean.parseBoolean(setting(settings, "mongo.enabled", "false"))) {
            try {
                startMongo(server, settings);
            }
            catch (IOException | RuntimeException e) {
                server.stop();
                throw e;
            }
        }

        return server;
    }

    /**
     * Starts the wire-protocol listener with the settings, as a bean of the server that stops with
     * it.
     */
    private static void startMongo(Server server, SecureConfiguration settings) throws IOException {
        Map<String,String> values = new HashMap<>();

        for (String key : settings.keys()) {
            values.put(key, settings.get(key));
        }
        String host = settings.get("mongo.host");
        MongoServer mongo = new MongoServer();

        mongo.start(new MongoSharedServices(new MongoConfiguration(values), settings.get("pool.default.url")),
                    host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host),
                    Integer.parseInt(setting(settings, "mongo.port", "27017")));
        server.addBean(mongo);
        server.addEventListener(new LifeCycle.Listener() {
            @Override
            public void lifeCycleStopped(LifeCycle event) {
                try {
                    mongo.close();
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    /**
     * Reads the configuration document and creates it with validation, and names it in the embed
     * properties (the REMOTE state).
     *
     * @return the module that sets it in the application scope, as its OCIConfiguration
     *
     * @throws IllegalStateException naming each of the document's errors, one a line
     */
    private static DependencyInjectionModule remote(Path document, Properties properties) throws IOException {
        ValidationResult result = OrdsConfigurationFactory.createOrdsConfiguration(Files.readString(document), true);

        if (!result.getErrors().isEmpty() || result.getConfig() == null) {
            throw new IllegalStateException("The configuration document " + document + " has errors:\n" + String.join("\n", result.getErrors()));
        }
        OCIConfiguration remote = new OCIConfiguration((OrdsConfig)result.getConfig());

        properties.setProperty(ConfigurationContext.CONF_URI, document.toUri().toString());

        return new DependencyInjectionModule() {
            @Override
            public TypeReflections types() {
                return ServiceSet.types(List.of());
            }

            @Override
            public void configureApplicationScope(Services.Builder scope) {
                scope.set(OCIConfiguration.class, remote);
            }
        };
    }

    private static String setting(SecureConfiguration settings, String key, String defaultValue) {
        return settings.get(key) == null ? defaultValue : settings.get(key);
    }

    private static final String DOCUMENT = "configuration.document";
}
