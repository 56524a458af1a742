package calrevik.util;

import calrevik.server.TrimmerLog;

/**
 * Reports broken internal assumptions; the caller throws its own exception next.
 */
public class Assert {

    /**
     * Returns normally either way, so execution carries on after a failed check.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            TrimmerLog.errorMsg("Assertion failed: " + message);
        }
    }
}
