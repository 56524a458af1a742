package calrevik.data;

/**
 * Login of an account on the backend of one adapter. An account-login backend uses the account's
 * own login instead of the credential kept here.
 */
public class AccountBackendSettings {

    private PasswordCredential credential;
    private boolean accountLogin;

    /**
     * Only code in calrevik.data can create one; AccountSettings does so when reading a stream and
     * in createBackendSettings.
     */
    AccountBackendSettings(PasswordCredential credential, boolean accountLogin) {
        this.credential = credential;
        this.accountLogin = accountLogin;
    }

    public boolean isAccountLogin() {
        return accountLogin;
    }

    public PasswordCredential getBackendCredential() {
        return credential;
    }
}
