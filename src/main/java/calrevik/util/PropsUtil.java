package calrevik.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for property values.
 */
public class PropsUtil {

    /**
     * Returns the comma-separated items of value, trimmed, empty ones left out, in a list the
     * caller may change.
     */
    public static List parseList(String value) {
        List items = new ArrayList();
        // Example: " a, ,b " gives [a, b]. A null value throws NullPointerException.
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            String item = parts[i].trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * True for "yes" and "true", in any case.
     */
    public static boolean isTrue(String value) {
        // Null and any other word, such as "1" or "on", give false.
        return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
