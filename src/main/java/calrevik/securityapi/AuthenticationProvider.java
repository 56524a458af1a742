package calrevik.securityapi;

import java.util.Properties;

import calrevik.data.Credential;

/**
 * Authentication plugin: checks credentials and gives an access handle for an accepted login.
 * Plugin classes need a public no-argument constructor.
 */
public interface AuthenticationProvider {

    /**
     * Reads the provider's settings from properties whose names start with basePropName.
     */
    public void init(String basePropName, Properties properties, Logger logger) throws AuthenticationException;

    /**
     * Fixed for each provider class: 1 for jdbc and 2 for ldap. It is used together with the login
     * name to find stored users.
     */
    public int getProviderId();

    /**
     * Throws LoginFailedException when the credential is refused.
     */
    public AccessHandle login(Credential credential) throws AuthenticationException;

    /**
     * Credential that the user's backends may use on the user's behalf.
     */
    public Credential getDelegatedCredential(String loginName, AccessHandle accessHandle);

    /**
     * Releases whatever init acquired; the jdbc provider closes its connection here.
     */
    public void shutdown();
}
