package calrevik.storeapi;

/**
 * Error of the account store.
 */
public class StoreException extends Exception {

    /**
     * Message only; getBackendCredential throws it for an adapter that has no settings.
     */
    public StoreException(String message) {
        super(message);
    }
}
