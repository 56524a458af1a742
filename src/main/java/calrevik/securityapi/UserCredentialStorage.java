package calrevik.securityapi;

import calrevik.data.Credential;

/**
 * One user's part of a credential storage: the access handle and backend credentials by adapter.
 */
public interface UserCredentialStorage {

    /**
     * False means the access handle is not kept here; check this before loading or saving one.
     */
    public boolean supportsUserCredentialStorage();

    public AccessHandle loadUserCredential() throws CredentialStorageException;

    public void saveUserCredential(AccessHandle accessHandle) throws CredentialStorageException;

    /**
     * The check is made per adapter, so a storage may keep some backends' credentials and not
     * others.
     */
    public boolean supportBackendCredentialStorage(String adapterName);

    public void saveBackendCredential(String adapterName, Credential credential) throws CredentialStorageException;

    public Credential loadBackendCredential(String adapterName) throws CredentialStorageException;
}
