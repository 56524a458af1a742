/*
 * Single place outside PasswordCredential that can build one, since its constructor is
 * package-private.
 */
package calrevik.data;

/**
 * Creates credentials.
 */
public class DataFactory {

    public static PasswordCredential createPasswordCredential(String name, String password) {
        return new PasswordCredential(name, password);
    }
}
