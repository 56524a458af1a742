package calrevik.server.user;

/**
 * Auth cookie of an account: provider id, the provider's cookie and the login name in one string.
 */
public class AuthToken {

    private int providerId;
    private String authCookie;
    private String loginName;

    public AuthToken(int providerId, String authCookie, String loginName) {
        this.providerId = providerId;
        this.authCookie = authCookie;
        this.loginName = loginName;
    }

    /**
     * Returns "providerId:authCookie:loginName".
     */
    public String encode() {
        // Fields are joined as they are, with no escaping. Example: provider 1, cookie "ann" and
        // login "ann" give "1:ann:ann".
        return providerId + ":" + authCookie + ":" + loginName;
    }
}
