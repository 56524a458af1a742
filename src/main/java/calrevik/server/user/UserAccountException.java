package calrevik.server.user;

/**
 * Error while loading, saving or authenticating a user account.
 */
public class UserAccountException extends Exception {

    public UserAccountException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as the SQLException that the jdbc provider passes in.
     */
    public UserAccountException(String message, Throwable cause) {
        super(message, cause);
    }
}
