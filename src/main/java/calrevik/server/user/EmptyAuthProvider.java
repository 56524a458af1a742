/*
 * Internal provider with id 1 that needs no database. It accepts exactly one user name and
 * password, read from system properties at each login, and issues an access handle for that name.
 * Its other account operations do nothing or return fixed values.
 */
package calrevik.server.user;

import java.util.Properties;

import calrevik.data.Credential;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.Logger;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.SecurityFactory;

public class EmptyAuthProvider implements InternalAuthenticationProvider {
    

    public EmptyAuthProvider() { }
    
    public void open() throws UserAccountException { }
    public void close() throws UserAccountException { }
    
    public void init(String basePropName, Properties properties, Logger logger) { }
    public void shutdown() { }

    public boolean isPasswordSavingAllowed() {
        return false;
    }
    
    /**
     * Allow login using properties: calrevik.user.NoDatabaseMode.userName and calrevik.user.NoDatabaseMode.password
     * @see calrevik.securityapi.AuthenticationProvider#login(calrevik.data.Credential)
     */
    public AccessHandle login(Credential credential) throws LoginFailedException {
        
        // Any credential that is not a PasswordCredential, including null, is refused before the
        // properties are read.
        if (!(credential instanceof PasswordCredential)) {
            throw new LoginFailedException("Empty provider doesn't support non password credentials.");
        }
        PasswordCredential passwordCredential = (PasswordCredential) credential; 
        
        String userName;
        String password;
        // A missing property leaves the provider without a login.
        try {
            // The properties are read on every call, so a change takes effect at the next login.
            // getProperty returns null when a property is unset, the trim call then throws, and
            // the catch below turns that into a login failure.
            userName = System.getProperty("calrevik.user.NoDatabaseMode.userName").trim();
            password = System.getProperty("calrevik.user.NoDatabaseMode.password").trim();
        }
        catch(Exception e) {
            throw new LoginFailedException("Empty provider has no login: its system properties are not set.");
        }
        
        // Both comparisons are exact and case-sensitive; the stored values are trimmed, but the
        // supplied name and password are not.
        if (userName.equals(passwordCredential.getName()) && 
            password.equals(passwordCredential.getPassword())) {
            
            // The handle uses the login name as both user id and user name, and it carries the
            // original credential.
            return SecurityFactory.createAccessHandle("empty", passwordCredential.getName(), 
                                                      passwordCredential.getName(), passwordCredential);
        }
        else {
            throw new LoginFailedException("Invalid login or password for account " + passwordCredential.getName());
        }
    }

    /**
     * Returns the credential held in the handle, or null without a handle; loginName is not used.
     */
    public Credential getDelegatedCredential(String loginName, AccessHandle accessHandle) {
        if (accessHandle != null) {
            return accessHandle.getCredential();
        }
        return null;
    }
    
    public String resolveDelegatedUserName(long providerId, String cookieName, String delegationMode) throws UserAccountException {
        return cookieName;
    }
    
    /**
     * Every value, including null, resolves to "guest".
     */
    public String resolveUserName(String value) throws UserAccountException {
        return "guest";
    }
    public void removeAccount(String accountName) throws UserAccountException { }
    public void changePassword(String loginName, String oldPassword, String newPassword) throws UserAccountException {
    }
    /**
     * Id 1 is the id that AuthProviderRegistry.getDefaultInternalProvider looks up.
     */
    public int getProviderId() {
        return 1;
    }
    
    public boolean isAccountRegistered(String loginName) {
        return false;
    }
    
}
