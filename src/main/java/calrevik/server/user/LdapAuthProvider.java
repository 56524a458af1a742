/*
 * Accepts a password login when a simple bind as the user's DN succeeds against the configured
 * LDAP server, then closes that context at once; no connection is kept between calls, so shutdown
 * has nothing to release. The DN comes from the userDn pattern with the escaped login name in
 * place of {0}. A refused bind is a failed login and any other naming error is a provider error;
 * the access handle keeps the submitted credential for delegation to backends.
 */
package calrevik.server.user;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import calrevik.data.Credential;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.Logger;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.SecurityFactory;

/**
 * Builtin provider with id 2: a login is accepted when it binds to the LDAP directory.
 */
public class LdapAuthProvider implements AuthenticationProvider {

    private String url;
    private String userDn;

    /**
     * Reads &lt;basePropName&gt;.ldap.url and &lt;basePropName&gt;.ldap.userDn, the user's DN with {0}
     * for the login name.
     */
    public void init(String basePropName, Properties properties, Logger logger) {
        // Missing settings become null without a check here, so they only surface as errors at
        // login.
        url = properties.getProperty(basePropName + ".ldap.url");
        userDn = properties.getProperty(basePropName + ".ldap.userDn");
    }

    public int getProviderId() {
        return 2;
    }

    public AccessHandle login(Credential credential) throws AuthenticationException {
        if (!(credential instanceof PasswordCredential)) {
            throw new LoginFailedException("Ldap provider doesn't support non password credentials.");
        }
        PasswordCredential passwordCredential = (PasswordCredential) credential;
        String name = passwordCredential.getName();
        // An empty password would make an anonymous bind, which the directory accepts.
        if (passwordCredential.getPassword() == null || passwordCredential.getPassword().length() == 0) {
            throw new LoginFailedException("Empty password for account " + name);
        }
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // Example: pattern "uid={0},ou=people" and login "a,b" give "uid=a\,b,ou=people", so the
        // escaped name cannot add RDNs; single quotes in the pattern are MessageFormat quoting
        // characters.
        env.put(Context.SECURITY_PRINCIPAL, MessageFormat.format(userDn, new Object[] {Rdn.escapeValue(name)}));
        env.put(Context.SECURITY_CREDENTIALS, passwordCredential.getPassword());
        try {
            // The context is opened only to test the bind and is closed right away.
            new InitialDirContext(env).close();
        }
        catch (javax.naming.AuthenticationException ex) {
            throw new LoginFailedException("Invalid login or password for account " + name);
        }
        catch (NamingException ex) {
            throw new AuthenticationException("Unable to reach the LDAP directory " + url, ex);
        }
        return SecurityFactory.createAccessHandle("ldap", name, name, credential);
    }

    public Credential getDelegatedCredential(String loginName, AccessHandle accessHandle) {
        // Without an access handle there is no credential to delegate, so null is returned.
        if (accessHandle != null) {
            return accessHandle.getCredential();
        }
        return null;
    }

    public void shutdown() {
    }
}
