package calrevik.securityapi;

/**
 * Log handed to plugins.
 */
public interface Logger {

    /**
     * ProviderLogger sends these messages to the server log on System.err.
     */
    public void errorMsg(String message);
}
