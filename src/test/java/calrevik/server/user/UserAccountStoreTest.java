/*
 * Tests that UserAccountStore writes an account's settings to bytes and rebuilds the account from
 * them: with and without a credential storage provider, and from legacy and empty input. All tests
 * share one jdbc registry, created once, that holds the alice account. saveNewAccount produces the
 * bytes and load reads them back into an Account. When a storage provider is given, the access
 * handle and the backend's own login go there instead of into the bytes. Loading the same bytes
 * without that provider therefore gives an account without them.
 */
package calrevik.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.data.DataFactory;
import calrevik.data.LegacyPasswordAccess;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.CredentialStorageProvider;
import calrevik.securityapi.UserCredentialStorage;
import calrevik.storeapi.Account;
import calrevik.storeapi.StoreException;

class UserAccountStoreTest {

    /** Credential storage plugin, as a caller hands one in, keeping everything in memory. */
    static class MemoryStorage implements CredentialStorageProvider, UserCredentialStorage {
        /**
         * Keyed by adapter name; a backend that uses the account login is expected to leave no
         * entry here.
         */
        Map backendCredentials = new HashMap();
        AccessHandle accessHandle;

        /**
         * Returns itself whatever the provider id and login name, so one instance serves every
         * user in the test.
         */
        public UserCredentialStorage getUserStorage(int providerId, String loginName) {
            return this;
        }

        public boolean supportsUserCredentialStorage() {
            return true;
        }

        public AccessHandle loadUserCredential() {
            return accessHandle;
        }

        public void saveUserCredential(AccessHandle accessHandle) {
            this.accessHandle = accessHandle;
        }

        public boolean supportBackendCredentialStorage(String adapterName) {
            return true;
        }

        public void saveBackendCredential(String adapterName, Credential credential) {
            backendCredentials.put(adapterName, credential);
        }

        public Credential loadBackendCredential(String adapterName) {
            return (Credential) backendCredentials.get(adapterName);
        }
    }

    /**
     * Created once in BeforeAll, so all tests share the same H2 database, named store.
     */
    private static AuthProviderRegistry registry;

    @BeforeAll
    static void createRegistry() throws Exception {
        registry = BuiltinProvidersTest.jdbcRegistry("store");
    }

    /** A new account of alice with a "mail" backend login and an account-login "files" backend. */
    private static byte[] saveNewAccount(CredentialStorageProvider storage) throws Exception {
        // Id 7 and provider 1 are the values that the assertions check on the loaded account.
        UserAccountStore store = new UserAccountStore(registry, storage, 7, 1, "alice");
        store.initFromAccessHandle(registry.login(DataFactory.createPasswordCredential("alice", "secret")).getAccessHandle());
        AccountSettings settings = store.toAccount().getAccountSettings();
        // The mail backend carries its own name and password; files passes neither and sets the
        // flag to true, so it uses the account's own login.
        settings.createBackendSettings("mail", "alice@mail", "mailpw", false);
        settings.createBackendSettings("files", null, null, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.saveSettings(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static Account load(CredentialStorageProvider storage, String cookie, byte[] bytes) throws Exception {
        UserAccountStore store = new UserAccountStore(registry, storage, 7, 1, cookie);
        store.loadSettings(bytes);
        return store.toAccount();
    }

    @Test
    void savesAndLoadsAnAccount() throws Exception {
        // Neither side has a storage provider, so all credentials travel in the bytes.
        Account account = load(null, "alice", saveNewAccount(null));

        assertEquals("alice", account.getName());
        assertEquals(7, account.getId());
        assertEquals(1, account.getProviderId());
        assertFalse(account.isPWReadOnly());
        // The expected cookie joins 1, alice and alice with colons; here the login name and the
        // cookie given to the store are both alice.
        assertEquals("1:alice:alice", account.getAuthCookie());
        AccountSettings settings = account.getAccountSettings();
        assertEquals("alice", settings.getUserDisplayName());
        assertEquals("alice", settings.getProp("userName"));
        assertEquals("false", settings.getProp("isUserPasswordReadOnly"));
        // A freshly loaded account is expected to count as unmodified.
        assertFalse(settings.isModified());
        assertEquals("alice", account.getAccessHandle().getUserId());

        PasswordCredential mail = (PasswordCredential) account.getBackendCredential("mail");
        assertEquals("alice@mail", mail.getName());
        assertEquals("mailpw", mail.getPassword());
        // The files backend uses the account login, so its password is the account's own.
        assertEquals("secret", ((PasswordCredential) account.getBackendCredential("files")).getPassword());
        // An adapter with no saved settings throws a StoreException rather than returning null.
        assertThrows(StoreException.class, () -> account.getBackendCredential("none"));
    }

    @Test
    void keepsCredentialsInTheStorageProvider() throws Exception {
        MemoryStorage storage = new MemoryStorage();
        byte[] bytes = saveNewAccount(storage);
        // ISO-8859-1 maps each byte to one char, so the search sees the raw bytes; the backend
        // password must not appear in them.
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("mailpw"));
        assertEquals("alice@mail", ((PasswordCredential) storage.loadBackendCredential("mail")).getName());
        // The account-login backend has no credential of its own to keep.
        assertNull(storage.loadBackendCredential("files"));

        Account account = load(storage, "alice", bytes);
        assertEquals("mailpw", ((PasswordCredential) account.getBackendCredential("mail")).getPassword());
        // The store is expected to hand back the same access handle object that the storage
        // provider keeps.
        assertSame(storage.accessHandle, account.getAccessHandle());

        // Without the storage provider the same bytes load, without what it kept.
        Account withoutStorage = load(null, "alice", bytes);
        assertEquals("alice", withoutStorage.getName());
        assertNull(withoutStorage.getAccessHandle());
        // Without the storage provider the mail backend is lost entirely, while the account-login
        // files backend survives because it is kept in the bytes.
        assertNull(withoutStorage.getAccountSettings().getBackendSettings("mail"));
        assertTrue(withoutStorage.getAccountSettings().getBackendSettings("files").isAccountLogin());
    }

    @Test
    void loadsLegacyAndEmptyBytes() throws Exception {
        // Legacy bytes are AccountSettings written directly, with the password kept inside the
        // settings.
        AccountSettings legacy = new AccountSettings();
        legacy.setLoginName("alice");
        LegacyPasswordAccess.setPassword(legacy, "secret");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        legacy.writeObject(new DataOutputStream(bytes));

        Account account = load(null, "alice", bytes.toByteArray());
        assertEquals("alice", account.getName());
        assertEquals("alice", account.getAccessHandle().getUserId());
        // Loading is expected to log in with the legacy password, which yields an access handle,
        // and to clear that password from the settings.
        assertNull(LegacyPasswordAccess.getPassword(account.getAccountSettings()));

        // Empty bytes make a new account for the cookie's user with no access handle; for bob, who
        // has no jdbc account, loading throws instead.
        Account newAccount = load(null, "alice", new byte[0]);
        assertEquals("alice", newAccount.getName());
        assertNull(newAccount.getAccessHandle());
        assertThrows(UserAccountException.class, () -> load(null, "bob", new byte[0]));
    }
}
