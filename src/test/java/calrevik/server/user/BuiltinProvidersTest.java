/*
 * Tests the two built-in providers that the registry creates besides plugins: jdbc over a user
 * table, and LDAP, which binds to a directory. jdbcRegistry prepares an H2 in-memory database and
 * is also used by UserAccountStoreTest and Example. Each caller passes its own database name, so
 * each gets a separate store. The LDAP test runs an in-memory UnboundID directory on a free local
 * port and enables the provider through a system property. Its finally block clears that property
 * and stops the server.
 */
package calrevik.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import calrevik.data.DataFactory;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.LoginFailedException;

class BuiltinProvidersTest {

    /**
     * A registry with the default provider, jdbc, on an H2 in-memory database made from the
     * shipped schema and holding the account alice/secret.
     */
    static AuthProviderRegistry jdbcRegistry(String database) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes,
        // so the row inserted here is still there when the registry connects with the same URL;
        // INIT builds the schema from the shipped script on connecting.
        String url = "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:calrevik/server/user/jdbc-users.sql'";
        Connection connection = DriverManager.getConnection(url, "sa", "");
        try {
            // The statement gives two values and no column list, so the table must have exactly
            // two columns, filled here with the login name and then the password.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO calrevik_users VALUES (?, ?)");
            insert.setString(1, "alice");
            insert.setString(2, "secret");
            insert.executeUpdate();
        }
        finally {
            connection.close();
        }
        // No providers property is set, so the registry falls back to its default, the jdbc
        // provider, which reads its connection settings under the calrevik.jdbc prefix.
        Properties props = new Properties();
        props.setProperty("calrevik.jdbc.url", url);
        props.setProperty("calrevik.jdbc.user", "sa");
        props.setProperty("calrevik.jdbc.password", "");
        return new AuthProviderRegistry("calrevik", props);
    }

    private static LoginResult login(AuthProviderRegistry registry, String name, String password) {
        return registry.login(DataFactory.createPasswordCredential(name, password));
    }

    @Test
    void jdbcProviderKeepsOwnLogins() throws Exception {
        AuthProviderRegistry registry = jdbcRegistry("providers");
        InternalAuthenticationProvider jdbc = registry.getDefaultInternalProvider();
        // Unlike the empty provider, the jdbc provider with id 1 allows saved passwords.
        assertTrue(registry.allowsPasswordSaving(1));
        assertEquals("alice", login(registry, "alice", "secret").getAccessHandle().getUserId());
        assertNull(login(registry, "alice", "wrong"));

        // changePassword checks the old password and throws on a mismatch, leaving the stored
        // password as it was, which the next call relies on.
        assertThrows(UserAccountException.class, () -> jdbc.changePassword("alice", "wrong", "other"));
        jdbc.changePassword("alice", "secret", "changed");
        assertNull(login(registry, "alice", "secret"));
        assertEquals(1, login(registry, "alice", "changed").getProviderId());

        // resolveUserName returns the stored name for a known login and throws for an unknown one.
        assertEquals("alice", jdbc.resolveUserName("alice"));
        assertThrows(UserAccountException.class, () -> jdbc.resolveUserName("bob"));

        // After removal, even the account's latest password no longer logs in.
        jdbc.removeAccount("alice");
        assertNull(login(registry, "alice", "changed"));
        registry.shutdown();
    }

    @Test
    void ldapProviderBindsToTheDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port, which is read back below through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: uid=bob,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: B", "userPassword: pass");
        server.startListening();
        // The LDAP provider is enabled by this system property, not by the providers list, which
        // here names only empty; finally clears it so later tests do not pick it up.
        System.setProperty("calrevik.directory.provider.ldap", "Yes");
        try {
            Properties props = new Properties();
            props.setProperty(AuthProviderRegistry.PROVIDERS_PROPERTY, "empty");
            props.setProperty("calrevik.ldap.url", "ldap://127.0.0.1:" + server.getListenPort());
            // The {0} placeholder is filled with the login name, so bob is expected to bind as
            // uid=bob,dc=example,dc=com.
            props.setProperty("calrevik.ldap.userDn", "uid={0},dc=example,dc=com");
            AuthProviderRegistry registry = new AuthProviderRegistry("calrevik", props);

            LoginResult result = login(registry, "bob", "pass");
            // The LDAP provider answers under id 2, the id that plugins may not use.
            assertEquals(2, result.getProviderId());
            assertEquals("bob", result.getAccessHandle().getUserName());
            // Refusals are login failures, which the registry's login passes over silently, not provider errors.
            AuthenticationProvider ldap = registry.getProvider(2);
            assertThrows(LoginFailedException.class, () -> ldap.login(DataFactory.createPasswordCredential("bob", "wrong")));
            // An empty password must be refused as well; in LDAP, a simple bind with an empty
            // password is an unauthenticated bind, which servers may accept.
            assertThrows(LoginFailedException.class, () -> ldap.login(DataFactory.createPasswordCredential("bob", "")));
            assertNull(login(registry, "bob", "wrong"));
        }
        finally {
            System.clearProperty("calrevik.directory.provider.ldap");
            server.shutDown(true);
        }
    }
}
