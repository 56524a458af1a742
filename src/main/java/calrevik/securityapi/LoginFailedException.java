package calrevik.securityapi;

/**
 * The provider refused the credential.
 */
public class LoginFailedException extends AuthenticationException {

    /**
     * Because this subclasses AuthenticationException, callers that catch the parent also catch
     * refusals.
     */
    public LoginFailedException(String message) {
        super(message);
    }
}
