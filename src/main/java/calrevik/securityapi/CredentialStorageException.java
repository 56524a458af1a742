package calrevik.securityapi;

/**
 * Error of a credential storage plugin.
 */
public class CredentialStorageException extends Exception {

    /**
     * Carries only a message; this class has no constructor that takes a cause.
     */
    public CredentialStorageException(String message) {
        super(message);
    }
}
