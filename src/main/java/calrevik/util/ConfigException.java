package calrevik.util;

/**
 * Missing or unreadable configuration; key names the setting, "-" for none.
 */
public class ConfigException extends Exception {

    public ConfigException(String message, String key) {
        // Example: message "No url" with key "-" gives "No url (key: -)".
        super(message + " (key: " + key + ")");
    }
}
