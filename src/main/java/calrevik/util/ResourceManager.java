package calrevik.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Localized strings from property bundles, and the locales they exist in. Nothing here is
 * serialized: a restored subclass reloads its bundles and locales.
 */
public abstract class ResourceManager implements Serializable {

    /**
     * Properties objects searched in index order by getString. It stays null until a subclass sets
     * it, and a deserialized object starts with null again.
     */
    private transient Vector resourceBundle;
    private transient String locale;
    private transient List supportedLocales;

    public abstract void loadBundle(String locale) throws ConfigException;

    public abstract boolean needsTranslation();

    /**
     * Calls setSupportedLocale.
     */
    protected abstract void initSupportedLocale() throws ConfigException;

    protected void setResourceBundle(Vector resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    protected void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Supported locales are "en" and the comma-separated extraLocales, if any.
     */
    protected void setSupportedLocale(String extraLocales) {
        List locales = new ArrayList();
        locales.add("en");
        if (extraLocales != null) {
            locales.addAll(PropsUtil.parseList(extraLocales));
        }
        // "en" always comes first, ahead of any extra locales, and is present even when
        // extraLocales is null.
        supportedLocales = locales;
    }

    /**
     * Loads lang/&lt;pkg&gt;_&lt;locale&gt;.properties relative to base.
     */
    protected Properties loadPropsFromHttp(String pkg, String locale, URL base) throws ConfigException {
        // Declared outside the try so the error message can name the URL. It stays null if the URL
        // cannot be formed, because MalformedURLException is an IOException.
        URL url = null;
        try {
            url = new URL(base, "lang/" + pkg + "_" + locale + ".properties");
            InputStream in = url.openStream();
            try {
                Properties props = new Properties();
                props.load(in);
                return props;
            }
            finally {
                // Closes the stream whether load succeeds or throws.
                in.close();
            }
        }
        catch (IOException ex) {
            throw new ConfigException("Can't load resource bundle " + url + ": " + ex, "-");
        }
    }

    public String getLocale() {
        return locale;
    }

    public List getSupportedLocales() throws ConfigException {
        // Filled lazily on first call and again after deserialization. If initSupportedLocale
        // never calls setSupportedLocale, this returns null.
        if (supportedLocales == null) {
            initSupportedLocale();
        }
        return supportedLocales;
    }

    /**
     * Returns the value of the first loaded bundle that holds key, or null.
     */
    public String getString(String key) {
        if (resourceBundle != null) {
            // The first bundle holding the key wins, so earlier bundles shadow later ones.
            for (int i = 0; i < resourceBundle.size(); i++) {
                String value = ((Properties) resourceBundle.elementAt(i)).getProperty(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
