package calrevik.server.user;

import calrevik.securityapi.Logger;
import calrevik.server.TrimmerLog;

/**
 * Logger handed to authentication providers; messages go to the server log.
 */
class ProviderLogger implements Logger {

    /**
     * Adapts the plugin Logger to the static server log on System.err.
     */
    public void errorMsg(String message) {
        TrimmerLog.errorMsg(message);
    }
}
