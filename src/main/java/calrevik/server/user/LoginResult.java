package calrevik.server.user;

import calrevik.securityapi.AccessHandle;

/**
 * Outcome of a successful login: which provider accepted it and the access handle it gave.
 */
public class LoginResult {

    private int providerId;
    private AccessHandle accessHandle;
    private String authCookie;

    /**
     * authCookie is what the provider later resolves back to a login name; the jdbc provider uses
     * the login name itself.
     */
    public LoginResult(int providerId, AccessHandle accessHandle, String authCookie) {
        this.providerId = providerId;
        this.accessHandle = accessHandle;
        this.authCookie = authCookie;
    }

    public int getProviderId() {
        return providerId;
    }

    public AccessHandle getAccessHandle() {
        return accessHandle;
    }

    public String getAuthCookie() {
        return authCookie;
    }
}
