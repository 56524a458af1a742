/*
 * Checked exception that AccountSettings throws for properties outside their domain, duplicate or
 * missing backend settings, and stream read failures.
 */
package calrevik.data;

/**
 * Invalid or unreadable account data.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
