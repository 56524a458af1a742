/*
 * Runs the main flows end to end as a standalone program. First it logs in against the jdbc
 * registry from BuiltinProvidersTest. It then saves and reloads the resulting account through
 * UserAccountStore. Last, it looks up a client string served over HTTP by the file server from
 * HttpClientResourceManagerImplTest. The account is written to an in-memory stream and read back
 * by a second store built with the same arguments, so the printed account comes only from the
 * saved bytes.
 */
package calrevik.server.user;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import calrevik.data.DataFactory;
import calrevik.storeapi.Account;
import calrevik.util.HttpClientResourceManagerImpl;
import calrevik.util.HttpClientResourceManagerImplTest;

/**
 * Logs in through a jdbc registry, saves and loads the account, and reads the client strings.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        AuthProviderRegistry registry = BuiltinProvidersTest.jdbcRegistry("example");
        LoginResult login = registry.login(DataFactory.createPasswordCredential("alice", "secret"));
        System.out.println("alice/secret accepted by provider " + login.getProviderId());
        System.out.println("alice/wrong gives " + registry.login(DataFactory.createPasswordCredential("alice", "wrong")));

        // Arguments are the registry, no credential storage provider, account id 1, the login's
        // provider id and the cookie; without a storage provider, everything needed to rebuild the
        // account goes into the bytes.
        UserAccountStore store = new UserAccountStore(registry, null, 1, login.getProviderId(), "alice");
        store.initFromAccessHandle(login.getAccessHandle());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.saveSettings(new DataOutputStream(bytes));
        UserAccountStore loaded = new UserAccountStore(registry, null, 1, login.getProviderId(), "alice");
        loaded.loadSettings(bytes.toByteArray());
        Account account = loaded.toAccount();
        System.out.println("account " + account.getName() + ", provider " + account.getProviderId() + ", auth cookie " + account.getAuthCookie());

        HttpServer server = HttpClientResourceManagerImplTest.serveClientFolder();
        try {
            HttpClientResourceManagerImpl resources = new HttpClientResourceManagerImpl(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            System.out.println("supported locales " + resources.getSupportedLocales());
            // getString returns null until a bundle is loaded, so the bundle must be loaded before
            // the lookup below.
            resources.loadBundle("en");
            System.out.println("client.welcome in en: " + resources.getString("client.welcome"));
        }
        finally {
            server.stop(0);
        }
        registry.shutdown();
    }
}
