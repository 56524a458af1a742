package calrevik.server;

/**
 * Server log: messages and exceptions go to System.err.
 */
public class TrimmerLog {

    public static void errorMsg(String message) {
        System.err.println(message);
    }

    /**
     * Prints the full stack trace, including any causes, to System.err.
     */
    public static void dumpException(Throwable ex) {
        ex.printStackTrace(System.err);
    }
}
