/*
 * Tests that AuthProviderRegistry builds its providers from the comma-separated providers
 * property, answers logins and shuts plugins down. Each registry comes from the registry helper,
 * which sets only that property. The happy-path test mixes the built-in empty provider with a
 * plugin named by its full class name. refusesBadProviders expects construction to fail with a
 * UserAccountException whose message names the cause. The empty provider reads its one login from
 * system properties, so the happy-path test sets them first and clears the password mid-test.
 */
package calrevik.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import calrevik.data.Credential;
import calrevik.data.DataFactory;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.Logger;

class AuthProviderRegistryTest {

    /** Plugin with a free id that refuses every login and records init and shutdown. */
    public static class TestPlugin implements AuthenticationProvider {
        /**
         * Set by init and shutdown so the test can see that the registry called them.
         */
        boolean initialized;
        boolean shutDown;

        public void init(String basePropName, Properties properties, Logger logger) throws AuthenticationException {
            initialized = true;
        }

        public int getProviderId() {
            // Id 10 is accepted by the registry; ReservedIdPlugin overrides it with 2, which the
            // registry refuses.
            return 10;
        }

        public AccessHandle login(Credential credential) throws AuthenticationException {
            // Because every login is refused, the successful login in the test can only come from
            // the empty provider.
            throw new LoginFailedException("refused");
        }

        public Credential getDelegatedCredential(String loginName, AccessHandle accessHandle) {
            return null;
        }

        public void shutdown() {
            shutDown = true;
        }
    }

    public static class ReservedIdPlugin extends TestPlugin {
        public int getProviderId() {
            return 2;
        }
    }

    /**
     * Its init throws, which the registry is expected to report as "Unable to initialize".
     */
    public static class FailingInitPlugin extends TestPlugin {
        public void init(String basePropName, Properties properties, Logger logger) throws AuthenticationException {
            throw new AuthenticationException("bad configuration");
        }
    }

    /**
     * Construction itself loads and initializes the listed plugins, so a bad list fails here
     * rather than on first use.
     */
    private static AuthProviderRegistry registry(String providers) throws UserAccountException {
        Properties props = new Properties();
        props.setProperty(AuthProviderRegistry.PROVIDERS_PROPERTY, providers);
        return new AuthProviderRegistry("calrevik", props);
    }

    @Test
    void buildsProvidersLogsInAndShutsDown() throws Exception {
        // These are JVM-wide system properties and must be set before logging in; they stay set
        // after the test unless cleared.
        System.setProperty("calrevik.user.NoDatabaseMode.userName", "admin");
        System.setProperty("calrevik.user.NoDatabaseMode.password", "secret");
        AuthProviderRegistry registry = registry("empty, " + TestPlugin.class.getName());

        // The registry files the plugin under the id its getProviderId returns.
        TestPlugin plugin = (TestPlugin) registry.getProvider(10);
        assertTrue(plugin.initialized);
        // With empty listed, it is expected to be the default and only internal provider, and to
        // refuse password saving for its id 1.
        InternalAuthenticationProvider internal = registry.getDefaultInternalProvider();
        assertTrue(internal instanceof EmptyAuthProvider);
        Iterator internals = registry.getInternalProviders();
        assertSame(internal, internals.next());
        assertFalse(internals.hasNext());
        assertFalse(registry.allowsPasswordSaving(1));

        // A matching name and password is answered by provider 1, the empty provider; a wrong
        // password yields null rather than an exception.
        LoginResult result = registry.login(DataFactory.createPasswordCredential("admin", "secret"));
        assertEquals(1, result.getProviderId());
        assertEquals("admin", result.getAccessHandle().getUserId());
        assertNull(registry.login(DataFactory.createPasswordCredential("admin", "wrong")));
        // With a property unset the empty provider has no login, not a blank one.
        System.clearProperty("calrevik.user.NoDatabaseMode.password");
        assertNull(registry.login(DataFactory.createPasswordCredential("admin", "")));

        registry.shutdown();
        assertTrue(plugin.shutDown);
    }

    @Test
    void refusesBadProviders() {
        assertRefused("calrevik.NoSuchPlugin", "Unable to find");
        assertRefused(ReservedIdPlugin.class.getName(), "reserved");
        // Listing the same plugin class twice repeats id 10, which the registry refuses as already
        // used.
        assertRefused("empty, " + TestPlugin.class.getName() + ", " + TestPlugin.class.getName(), "already used");
        assertRefused(FailingInitPlugin.class.getName(), "Unable to initialize");
    }

    private static void assertRefused(String providers, String reason) {
        // Only the message text tells the four failures apart, so each is matched by a substring,
        // and the full message is shown if the match fails.
        UserAccountException ex = assertThrows(UserAccountException.class, () -> registry(providers));
        assertTrue(ex.getMessage().contains(reason), ex.getMessage());
    }
}
