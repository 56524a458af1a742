package calrevik.data;

/**
 * Reaches the password that settings of the legacy format stored with the account.
 */
public class LegacyPasswordAccess {

    /**
     * Reads the package-private field directly; the result is null when no password was stored.
     */
    public static String getPassword(AccountSettings settings) {
        return settings.password;
    }

    public static void setPassword(AccountSettings settings, String password) {
        settings.password = password;
    }
}
