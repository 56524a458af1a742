package calrevik.securityapi;

/**
 * Internal or configuration error of an authentication provider.
 */
public class AuthenticationException extends Exception {

    /**
     * LoginFailedException extends this class, so catch it first to tell a refusal apart from an
     * error.
     */
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
