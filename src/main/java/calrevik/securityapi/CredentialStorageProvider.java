package calrevik.securityapi;

/**
 * Plugin that keeps users' credentials outside the account settings.
 */
public interface CredentialStorageProvider {

    /**
     * Storage is kept per provider id and login name, the same pair that identifies stored
     * accounts.
     */
    public UserCredentialStorage getUserStorage(int providerId, String loginName) throws CredentialStorageException;
}
