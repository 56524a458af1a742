package calrevik.storeapi;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;

/**
 * A user account as the store hands it out.
 */
public interface Account {

    public long getId();

    public String getName();

    public int getProviderId();

    public boolean isPWReadOnly();

    public AccountSettings getAccountSettings();

    public void setAccountSettings(AccountSettings settings);

    public String getAuthCookie();

    public AccessHandle getAccessHandle();

    /**
     * Account-login backends get their credential from this handle, through the provider.
     */
    public void setAccessHandle(AccessHandle accessHandle);

    /**
     * Credential to use for the backend of the given adapter.
     */
    public Credential getBackendCredential(String adapterName) throws StoreException;
}
