package calrevik.server.user;

import calrevik.securityapi.AuthenticationProvider;

/**
 * This interface must be implemented by the provider handling CalreVik own logins.
 * It is capable of changing logins and passwords.
 */
public interface InternalAuthenticationProvider extends AuthenticationProvider {

    /**
     * Resolves a login name from an auth cookie value.
     */
    public String resolveUserName(String value) throws UserAccountException;

    /**
     * Resolves the user name for delegated authentication.
     * @throws UserAccountException
     */
    public String resolveDelegatedUserName(long providerId, String loginName, String extraCookieValue) throws UserAccountException;
    
    public void removeAccount(String userName) throws UserAccountException;
    
    /**
     * Its result sets the read-only password flag and decides whether access handles may be stored
     * with settings.
     */
    public boolean isPasswordSavingAllowed();
    
    public void changePassword(String userName, String previousPassword, String newPassword) throws UserAccountException;
    
    public void open() throws UserAccountException; 
    
    public void close() throws UserAccountException;
    
    
    
}
