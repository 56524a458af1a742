/*
 * Holds one account's login name, display name, legacy password, string properties and per-adapter
 * backend settings, and moves them to and from a binary stream. The reading constructor consumes
 * fields in exactly the order writeObject emits them: three optional strings, a counted list of
 * property name/value pairs, then a counted list of adapter entries, each with an adapter name, an
 * optional credential name and password, and the account-login flag. Properties read from a stream
 * skip the check that setProp applies, so readers call validateAgainstDomains afterwards.
 * setLoginName, setUserDisplayName, setProp and the backend create and remove calls raise the
 * modified flag; only savingSuccess clears it.
 */
package calrevik.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings of a user account: login and display name, properties, and backend settings by adapter
 * name. Setters raise the modified flag until savingSuccess.
 */
public class AccountSettings {

    /**
     * A value of exactly "true" makes isPwdSavingAllowed return false; checkDomain allows only
     * "true" or "false" here.
     */
    private static final String READ_ONLY_PROP = "isUserPasswordReadOnly";
    private static final String USER_NAME_PROP = "userName";

    private String loginName;
    private String displayName;
    /** Legacy stored password, reached through LegacyPasswordAccess. */
    String password;
    /**
     * Property name to String value; entries are written in HashMap iteration order, which is not
     * sorted.
     */
    private Map props = new HashMap();
    /**
     * Adapter name to AccountBackendSettings; each adapter has at most one entry, as
     * createBackendSettings enforces.
     */
    private Map backendSettings = new HashMap();
    /**
     * Also carried over by copy, so a copy of unsaved settings reports itself as modified too.
     */
    private boolean modified;

    public AccountSettings() {
    }

    /**
     * Reads exactly what writeObject wrote; the stream may hold more data after it. Properties are
     * taken as they are: validateAgainstDomains checks them.
     */
    public AccountSettings(DataInputStream in) throws DataException {
        try {
            loginName = readString(in);
            displayName = readString(in);
            password = readString(in);
            // A negative count makes the loop run zero times instead of failing.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                // A name that occurs twice in the stream keeps its last value.
                props.put(name, readString(in));
            }
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                String adapterName = in.readUTF();
                // Java evaluates arguments left to right, so the first readString yields the name
                // and the second the password, matching the order in writeObject.
                PasswordCredential credential = DataFactory.createPasswordCredential(readString(in), readString(in));
                backendSettings.put(adapterName, new AccountBackendSettings(credential, in.readBoolean()));
            }
        }
        catch (IOException ex) {
            // Covers a stream that ends early (EOFException) as well as malformed UTF data.
            throw new DataException("Unable to read account settings", ex);
        }
    }

    public void writeObject(DataOutputStream out) throws IOException {
        writeString(out, loginName);
        writeString(out, displayName);
        writeString(out, password);
        out.writeInt(props.size());
        for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Keys are never null here: setProp admits only the two known names, and the reading
            // constructor gets them from readUTF.
            out.writeUTF((String) entry.getKey());
            writeString(out, (String) entry.getValue());
        }
        out.writeInt(backendSettings.size());
        for (Iterator iterator = backendSettings.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            AccountBackendSettings backend = (AccountBackendSettings) entry.getValue();
            out.writeUTF((String) entry.getKey());
            // The credential is never null, because both places in this class that build
            // AccountBackendSettings pass a new PasswordCredential.
            writeString(out, backend.getBackendCredential().getName());
            writeString(out, backend.getBackendCredential().getPassword());
            out.writeBoolean(backend.isAccountLogin());
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        // Example: the bytes for false decode to null; for true, a two-byte length and the
        // characters follow.
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // The leading flag lets null round-trip; writeUTF itself cannot encode null and fails
        // above 65535 encoded bytes.
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    /**
     * The maps are new, so adding or removing entries on one object leaves the other alone, but
     * both share the same AccountBackendSettings instances.
     */
    public AccountSettings copy() {
        AccountSettings copy = new AccountSettings();
        copy.loginName = loginName;
        copy.displayName = displayName;
        copy.password = password;
        copy.props.putAll(props);
        copy.backendSettings.putAll(backendSettings);
        copy.modified = modified;
        return copy;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
        modified = true;
    }

    public String getUserDisplayName() {
        return displayName;
    }

    public void setUserDisplayName(String displayName) {
        this.displayName = displayName;
        modified = true;
    }

    /**
     * Known properties: isUserPasswordReadOnly ("true" or "false") and userName (any text).
     */
    public void setProp(String name, String value) throws DataException {
        checkDomain(name, value);
        props.put(name, value);
        modified = true;
    }

    /**
     * Null when the property was never set; the value is a String despite the Object return type.
     */
    public Object getProp(String name) {
        return props.get(name);
    }

    public boolean isPwdSavingAllowed() {
        // An absent property or "false" both allow saving; only the exact string "true" forbids
        // it.
        return !"true".equals(props.get(READ_ONLY_PROP));
    }

    /**
     * Checks the properties read from a stream, which the constructor does not.
     */
    public void validateAgainstDomains() throws DataException {
        // Stops at the first entry that fails, so later entries go unchecked.
        for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            checkDomain((String) entry.getKey(), (String) entry.getValue());
        }
    }

    private static void checkDomain(String name, String value) throws DataException {
        // Example: ("userName", null) passes, while ("isUserPasswordReadOnly", "TRUE") fails
        // because the comparison is case-sensitive; any other name fails.
        boolean valid = USER_NAME_PROP.equals(name)
                || (READ_ONLY_PROP.equals(name) && ("true".equals(value) || "false".equals(value)));
        if (!valid) {
            throw new DataException("Unknown account property or value out of its domain: " + name + "=" + value);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void savingSuccess() {
        modified = false;
    }

    public Iterator getBackendSettingsNames() {
        // A live view: creating or removing backend settings while iterating makes the next call
        // to next() throw ConcurrentModificationException.
        return backendSettings.keySet().iterator();
    }

    public AccountBackendSettings getBackendSettings(String adapterName) {
        return (AccountBackendSettings) backendSettings.get(adapterName);
    }

    public void createBackendSettings(String adapterName, String loginName, String password, boolean accountLogin) throws DataException {
        // On a duplicate the existing entry and the modified flag stay as they were.
        if (backendSettings.containsKey(adapterName)) {
            throw new DataException("Backend settings already exist for adapter " + adapterName);
        }
        backendSettings.put(adapterName, new AccountBackendSettings(DataFactory.createPasswordCredential(loginName, password), accountLogin));
        modified = true;
    }

    public void removeBackendSettings(String adapterName) throws DataException {
        // On a missing adapter nothing changes and modified is not raised.
        if (backendSettings.remove(adapterName) == null) {
            throw new DataException("No backend settings for adapter " + adapterName);
        }
        modified = true;
    }
}
