/*
 * Pairs a login name with a password; only getters are offered, and neither value is checked for
 * null.
 */
package calrevik.data;

/**
 * Login name and password.
 */
public class PasswordCredential implements Credential {

    /**
     * Fixed stream version for the Java serialization that Credential brings in.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String password;

    PasswordCredential(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
