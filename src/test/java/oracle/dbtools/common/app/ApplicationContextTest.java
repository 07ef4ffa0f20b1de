/*
 * Checks how ApplicationContext builds the application's services from a settings.properties file
 * in a temporary conf folder. The nested @Provides types are the services under test. Greeter
 * takes named settings and a Log, and KeySettings declares test.key. Sooner and Later record their
 * construction, startup and shutdown in the static EVENTS list, so their order can be asserted.
 * The first test goes through the web entry point with a servlet context. The second builds the
 * context directly, with a LogSink that writes to a captured error stream.
 */
package oracle.dbtools.common.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.ServletContext;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.PluginSettings;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.ords.embed.WebEmbedContext;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class ApplicationContextTest {

    /**
     * Static, so it is shared by both services and the first test, which clears it first.
     */
    static final List<String> EVENTS = new ArrayList<>();

    @Provides
    @Priority(ring = 2, value = 0)
    static class Later implements ApplicationLifeCycle {
        @Override
        public void startup(ApplicationContext context) {
            EVENTS.add("start later");
        }

        @Override
        public void shutdown(ApplicationContext context) {
            EVENTS.add("stop later");
        }
    }

    @Provides
    @Priority(ring = 1, value = 0)
    static class Sooner implements ApplicationLifeCycle {
        /**
         * Greeter is injected here, so it is built first and its greeting is the first event.
         */
        @Inject
        Sooner(Greeter greeter) {
            EVENTS.add("greeter says " + greeter.greeting);
        }

        @Override
        public void startup(ApplicationContext context) {
            // Records whether the services hand back this same instance; the test expects true.
            EVENTS.add("start sooner " + (context.services().acquire(Sooner.class) == this));
        }

        @Override
        public void shutdown(ApplicationContext context) {
            EVENTS.add("stop sooner");
        }
    }

    @Provides
    static class Greeter {
        final String greeting;
        final int maxSize;
        final TextSecret key;

        @Inject
        Greeter(@Named("test.greeting") String greeting, @Named("apex.import.zip.maxSizeMegaByte") int maxSize,
                @Named("test.key") TextSecret key, Log log) {
            this.greeting = greeting;
            this.maxSize = maxSize;
            this.key = key;
            log.info("greeter built");
        }
    }

    @Provides
    abstract static class KeySettings {
        /**
         * Binds test.key to a secure setting of type TextSecret. The abstract class only carries
         * this declaration.
         */
        @Named("test.key")
        private static final ConfigurationSetting _KEY = ConfigurationSetting.setting().secure(true).type(TextSecret.class).build();
    }

    @Test
    void webEntryBuildsStartsPublishesAndClosesTheApplicationScope(@TempDir Path conf) throws Exception {
        Files.writeString(conf.resolve("settings.properties"), "test.greeting=hello\ntest.key=k3y\n");
        // A bare ServletContextHandler's servlet context is enough for the web entry, which stores
        // the ApplicationContext in it as an attribute.
        ServletContext servletContext = new ServletContextHandler().getServletContext();
        // EVENTS is static, so events from an earlier run would otherwise show up in the
        // assertions below.
        EVENTS.clear();

        ApplicationContext app = ApplicationContext.using(new WebEmbedContext(servletContext, properties(conf)),
            ServiceSet.types(List.of(Later.class, Sooner.class, Greeter.class, KeySettings.class, PluginSettings.class)), List.of());

        assertSame(app, servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT));
        // Construction and startup both happen inside using: Greeter's greeting, then Sooner's
        // startup, then Later's.
        assertEquals(List.of("greeter says hello", "start sooner true", "start later"), EVENTS);
        Greeter greeter = app.services().acquire(Greeter.class);
        assertEquals(100, greeter.maxSize);
        assertEquals("k3y", new String(greeter.key.chars()));
        assertEquals(conf, app.services().acquire(ConfigurationContext.class).folder());

        app.close();
        // After close, events 3 and 4 are the shutdowns, in the reverse of startup order.
        assertEquals(List.of("stop later", "stop sooner"), EVENTS.subList(3, 5));
    }

    @Test
    void logsThroughTheEntryPointSinkAndIgnoresBadValues(@TempDir Path conf) throws Exception {
        // A non-numeric value for an int setting is logged as ignored, and 100 is used instead.
        Files.writeString(conf.resolve("settings.properties"), "apex.import.zip.maxSizeMegaByte=lots\n");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // A copy of SystemState whose err goes to the captured buffer, so the log line written
        // through EntryPointSink can be checked.
        SystemState system = SystemState.getInstance().modify().err(new PrintStream(err, true)).build();
        Services.Builder services = Services.builder().add(ServiceSet.types(List.of(PluginSettings.class)))
            .set(LogSink.class, EntryPointSink.using(system));
        ConfigurationContext context = ConfigurationContext.builder().using(new ServletContextHandler().getServletContext(), properties(conf)).build();

        ApplicationContext app = new ApplicationContext(context, services);

        assertTrue(err.toString().contains("apex.import.zip.maxSizeMegaByte is ignored"), err.toString());
        assertEquals(100, app.services().acquireAll(TypeQualifier.named(Integer.class, "apex.import.zip.maxSizeMegaByte"), false).iterator().next());
        // The conf folder is also available as a Path named conf-folder.
        assertEquals(conf, app.services().acquireAll(TypeQualifier.named(Path.class, "conf-folder"), false).iterator().next());
        app.close();
    }

    private static Properties properties(Path conf) {
        Properties properties = new Properties();
        // Only the conf folder is given here; the settings themselves are read from
        // settings.properties inside it.
        properties.setProperty(ConfigurationContext.CONF_FOLDER, conf.toString());
        return properties;
    }
}
