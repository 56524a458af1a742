/*
 * Holds a logged-in account's identity, its provider, mutable settings, auth cookie and access
 * handle, and picks the credential each backend adapter should use. Settings, cookie and access
 * handle start null and are set after construction, so setAccountSettings has to be called before
 * getBackendCredential. The constructor ignores its credentialStorage argument.
 */
package calrevik.server.user;

import calrevik.data.AccountBackendSettings;
import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.CredentialStorageProvider;
import calrevik.storeapi.Account;
import calrevik.storeapi.StoreException;

/**
 * Account of a logged in user, built by UserAccountStore.toAccount.
 */
class UserAccount implements Account {

    private long accountId;
    private String loginName;
    private int providerId;
    private boolean pwdReadOnly;
    private AuthenticationProvider provider;
    /**
     * Null until setAccountSettings; getBackendCredential dereferences it without a check.
     */
    private AccountSettings settings;
    private String authCookie;
    /**
     * Null until setAccessHandle; both JDBC and LDAP providers then delegate a null credential.
     */
    private AccessHandle accessHandle;

    /**
     * Backend credentials kept in the credential storage are already back in the settings when
     * the store loads them, so the storage is not read again here.
     */
    UserAccount(long accountId, String loginName, int providerId, boolean pwdReadOnly, AuthenticationProvider provider, CredentialStorageProvider credentialStorage) {
        this.accountId = accountId;
        this.loginName = loginName;
        this.providerId = providerId;
        this.pwdReadOnly = pwdReadOnly;
        this.provider = provider;
    }

    public long getId() {
        return accountId;
    }

    public String getName() {
        return loginName;
    }

    public int getProviderId() {
        return providerId;
    }

    public boolean isPWReadOnly() {
        return pwdReadOnly;
    }

    public AccountSettings getAccountSettings() {
        return settings;
    }

    public void setAccountSettings(AccountSettings settings) {
        this.settings = settings;
    }

    public String getAuthCookie() {
        return authCookie;
    }

    /**
     * Package-private, unlike setAccessHandle, which Account makes public.
     */
    void setAuthCookie(String authCookie) {
        this.authCookie = authCookie;
    }

    public AccessHandle getAccessHandle() {
        return accessHandle;
    }

    public void setAccessHandle(AccessHandle accessHandle) {
        this.accessHandle = accessHandle;
    }

    /**
     * An account-login backend uses the credential the provider delegates from the access handle.
     */
    public Credential getBackendCredential(String adapterName) throws StoreException {
        AccountBackendSettings backendSettings = settings.getBackendSettings(adapterName);
        if (backendSettings == null) {
            // A missing adapter raises StoreException, so a null result never means an unknown
            // adapter.
            throw new StoreException("No backend settings for adapter " + adapterName + " in account " + loginName);
        }
        if (backendSettings.isAccountLogin()) {
            // May return null when the provider has nothing to delegate, for example when the
            // access handle was never set.
            return provider.getDelegatedCredential(loginName, accessHandle);
        }
        // Otherwise the stored credential, which AccountSettings always builds as a
        // PasswordCredential.
        return backendSettings.getBackendCredential();
    }
}
