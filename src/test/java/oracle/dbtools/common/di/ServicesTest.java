/*
 * Tests the dependency-injection container: each test builds a Services scope from @Provides types
 * and a fallback Log, sets named String settings or ready instances, acquires types and checks
 * what was built. Plugin takes settings by name and two optional dependencies, the Step classes
 * differ only in @Priority, and Handler needs a Request that only child scopes set, which shows
 * what a child scope builds itself and what it shares with its parent.
 */
package oracle.dbtools.common.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.junit.jupiter.api.Test;

import oracle.dbtools.baas.BAASSettings;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.oauth.OAuthSettings;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

class ServicesTest {

    interface Step {
    }

    @Provides
    static class Last implements Step {
    }

    @Provides
    @Priority(ring = 11, value = Integer.MIN_VALUE)
    static class Second implements Step {
    }

    @Provides
    @Priority(ring = 3, value = Integer.MAX_VALUE)
    static class First implements Step {
    }

    @Provides
    static class Plugin {
        final int size;
        final boolean enabled;
        final TimeDuration lifetime;
        final TextSecret secret;
        final Step step;

        @Inject
        Plugin(@Named("size") int size, @Named("feature.baas.enabled") boolean enabled,
               @Named("security.oauth.tokenLifetime") TimeDuration lifetime,
               @Optional @Named("absent") TextSecret secret, @Optional Step step) {
            this.size = size;
            this.enabled = enabled;
            this.lifetime = lifetime;
            this.secret = secret;
            this.step = step;
        }
    }

    static class Request {
    }

    @Provides
    static class Handler {
        final Request request;
        final SecureEntropy entropy;

        @Inject
        Handler(Request request, SecureEntropy entropy) {
            this.request = request;
            this.entropy = entropy;
        }
    }

    /**
     * Registers the classes as one ServiceSet and sets a Log directly; callers add settings before
     * build.
     */
    private static Services.Builder scope(Class<?>... types) {
        return Services.builder().add(ServiceSet.types(List.of(types))).set(Log.class, FallbackLog.log());
    }

    @Test
    void convertsSettingsByNameAndGivesDeclaredDefaultsAndNullForOptional() {
        // The unset enabled and tokenLifetime take the defaults of BAASSettings and OAuthSettings,
        // false and one hour; size converts to 42 despite its spaces.
        Plugin plugin = scope(Plugin.class, BAASSettings.class, OAuthSettings.class)
            .set(TypeQualifier.named(String.class, "size"), " 42 ")
            .build("test").acquire(Plugin.class);

        assertEquals(42, plugin.size);
        assertEquals(false, plugin.enabled);
        assertEquals(new TimeDuration(1, TimeUnit.HOURS), plugin.lifetime);
        assertNull(plugin.secret);
        assertNull(plugin.step);

        Plugin configured = scope(Plugin.class, BAASSettings.class, OAuthSettings.class)
            .set(TypeQualifier.named(String.class, "size"), "1")
            .set(TypeQualifier.named(String.class, "feature.baas.enabled"), "true")
            .set(TypeQualifier.named(String.class, "security.oauth.tokenLifetime"), "1h30m")
            .build("test").acquire(Plugin.class);

        assertTrue(configured.enabled);
        // 1h30m converts to 90 minutes: 90 * 60 * 1000 = 5,400,000 milliseconds.
        assertEquals(90 * 60 * 1000, configured.lifetime.duration());

        // A size that cannot convert fails at acquire, not at build, with a message naming the
        // setting.
        Services bad = scope(Plugin.class).set(TypeQualifier.named(String.class, "size"), "many").build("test");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> bad.acquire(Plugin.class)).getMessage().contains("size"));
    }

    @Test
    void missingRequiredDependencyFailsWithItsName() {
        Services services = scope(Plugin.class).build("test");

        // The build succeeds without size; acquire fails and its message must quote the qualifier
        // as @Named("size").
        DependencyNotAvailableException e = assertThrows(DependencyNotAvailableException.class, () -> services.acquire(Plugin.class));
        assertTrue(e.getMessage().contains("@Named(\"size\")"), e.getMessage());
        // Nothing provides Request, and acquireAll with false is expected to fail rather than
        // return an empty result.
        assertThrows(DependencyNotAvailableException.class, () -> services.acquireAll(TypeQualifier.provides(Request.class), false));
    }

    @Test
    void givesProvidersInPriorityOrder() {
        List<Class<?>> order = new ArrayList<>();
        Services services = scope(Last.class, Second.class, First.class).build("test");

        services.acquireAll(TypeQualifier.provides(Step.class), true).forEach(step -> order.add(step.getClass()));

        assertEquals(List.of(First.class, Second.class, Last.class), order);
        // A single acquire of Step gives the top-ranked provider, the same instance that
        // acquire(First) returns.
        assertSame(services.acquire(First.class), services.acquire(Step.class));
    }

    @Test
    void childScopeBuildsWhatNeedsItsInstancesAndSharesTheRest() {
        Services application = scope(Handler.class, SecureEntropy.class).build("application");
        List<String> closed = new ArrayList<>();
        // Only request registers a close hook, which must run when it is closed.
        Services request = application.scope().set(Request.class, new Request()).onClose(() -> closed.add("closed")).build("request");
        Services other = application.scope().set(Request.class, new Request()).build("request");

        Handler handler = request.acquire(Handler.class);

        // Handler needs Request, so each child builds its own, while SecureEntropy needs nothing
        // from a child and is the application's instance in both; the application alone cannot
        // build Handler.
        assertNotSame(handler, other.acquire(Handler.class));
        assertSame(handler.entropy, other.acquire(Handler.class).entropy);
        assertSame(handler.entropy, application.acquire(SecureEntropy.class));
        assertThrows(DependencyNotAvailableException.class, () -> application.acquire(Handler.class));
        request.close();
        assertEquals(List.of("closed"), closed);
    }
}
