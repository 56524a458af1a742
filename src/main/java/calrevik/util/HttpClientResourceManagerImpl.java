/*
 * Loads localization resources for a client from an HTTP base URL. The constructor stores that
 * URL, and both loadBundle and initSupportedLocale resolve against it: loadBundle fetches one
 * property bundle per bundlePackages entry for a locale and hands the list to the superclass,
 * while initSupportedLocale reads conf/client.conf to set extra locales. Custom serialization
 * keeps only the base URL.
 */
package calrevik.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class HttpClientResourceManagerImpl extends ResourceManager {

    static final long serialVersionUID = 123L;

    public static final String[] bundlePackages = {"ui", "util", "client", "data", "lang"};

    private URL baseUrl = null;

    public HttpClientResourceManagerImpl(URL baseUrl) {
        super();
        this.baseUrl = baseUrl;
    }

    @Override
    public void loadBundle(String locale) throws ConfigException {
        Vector bundleList = new Vector();
        for (int i = 0; i < bundlePackages.length; i++)
            bundleList.addElement(loadPropsFromHttp(bundlePackages[i], locale, baseUrl));
        if (bundleList.isEmpty())
            throw new ConfigException("No CLIENT property resource bundle loaded, so no localization available for the HTTP client ", "-");
        setResourceBundle(bundleList);
        // The locale is set only after the bundles are stored, so an exception during loading
        // leaves neither changed.
        setLocale(locale);
    }

    @Override
    public boolean needsTranslation() { return true; }

    @Override
    protected void initSupportedLocale() throws ConfigException {

        URL url = null;
        try {
            url = new URL(baseUrl, "conf/client.conf");
        } catch (MalformedURLException e) {
            throw new ConfigException("Can't load client.conf", "-");
        }
        DataInputStream dis = null;

        Properties props = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(url.openConnection().getInputStream()));
            try {
                props = new Properties();
                props.load(dis);
            } finally {
                // Closes the stream even when parsing fails; an IOException from close also
                // becomes a ConfigException.
                dis.close();
            }
        } catch (IOException e) {
            throw new ConfigException("Can't read client.conf from " + url, "-");
        }

        // A missing calrevik.extraLocales key passes null to setSupportedLocale.
        if (props != null)
            setSupportedLocale(props.getProperty("calrevik.extraLocales"));
    }


    /**
     * Only baseUrl is written here, so readObject must read back exactly one object.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(baseUrl);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        baseUrl = (URL)in.readObject();
    }
}
