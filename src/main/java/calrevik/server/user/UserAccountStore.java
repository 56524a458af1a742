/*
 * Holds one user's account state (settings, login name, provider id, access handle and auth
 * cookie) and converts it to and from the bytes kept in the account database. saveSettings writes
 * a header and a version, then a copy of the settings with eligible backend credentials moved to
 * the external credential storage plugin, then the names of the moved adapters, and finally the
 * access handle, stored by the plugin or serialized inline. loadSettings reads that back, or
 * upgrades legacy bytes without the header by logging in with their stored password and resolving
 * the name through the internal provider. toAccount builds the resulting UserAccount.
 */
package calrevik.server.user;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calrevik.data.AccountBackendSettings;
import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.data.DataException;
import calrevik.data.DataFactory;
import calrevik.data.LegacyPasswordAccess;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.CredentialStorageException;
import calrevik.securityapi.CredentialStorageProvider;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.UserCredentialStorage;
import calrevik.server.TrimmerLog;
import calrevik.storeapi.Account;
import calrevik.util.Assert;

/**
 * This class is used to store and retrieve user accounts.
 */

public class UserAccountStore {

    /**
     * Live settings. Saving writes a copy of them, so backend credentials moved out to the plugin
     * stay here in memory.
     */
    private AccountSettings settings;
    /**
     * May be null. Every method checks it, and without it nothing is moved out of the settings
     * bytes.
     */
    private CredentialStorageProvider credentialStorage;

    private String loginName;
    /**
     * Together with loginName, selects both the authentication provider in the registry and the
     * per-user storage in the plugin.
     */
    private int providerId;
    private AccessHandle accessHandle;
    /**
     * Raw cookie value. toAccount encodes it into an AuthToken, and resolveLegacyLogin passes it
     * to the internal provider to find the login name.
     */
    private String authCookie;
    private long accountId;

    private AuthProviderRegistry providers;

    public UserAccountStore(AuthProviderRegistry providers, CredentialStorageProvider credentialStorage, long accountId, int providerId, String authCookie) {
        this.credentialStorage = credentialStorage;
        this.providerId = providerId;
        this.authCookie = authCookie;
        this.accountId = accountId;
        this.providers = providers;
    }

    /**
     * Copies the name, settings and handle from an already loaded account, so saveSettings or
     * toAccount can be called without loadSettings.
     */
    public UserAccountStore(AuthProviderRegistry providers, CredentialStorageProvider credentialStorage, int providerId, String authCookie, Account account) {
        this(providers, credentialStorage, account.getId(), providerId, authCookie);
        this.loginName = account.getName();
        this.settings = account.getAccountSettings();
        this.accessHandle = account.getAccessHandle();
    }

    public void  setAccountSettings(AccountSettings settings) {
        this.settings = settings;
    }
    
    /**
     * Initializes a new user account from the given access handle.
     * All default information is created in new account settings.
     */
    public void initFromAccessHandle(AccessHandle accessHandle) throws UserAccountException {
        // Order matters: loginName must be set before createDefaultSettings, which copies it into
        // the new settings.
        this.accessHandle = accessHandle;
        loginName = accessHandle.getUserId();
        createDefaultSettings();
    }
    
    private void createDefaultSettings() throws UserAccountException {
        settings = new AccountSettings();
        settings.setLoginName(loginName);
        String name = loginName;
        // The handle's user name is preferred as the display name; without a handle, the login
        // name is used.
        if (accessHandle != null) 
            name = accessHandle.getUserName();
        settings.setUserDisplayName(name);
        
        try {
            // Sets the read-only flag and the userName property on the fresh settings.
            updateReadOnlyProperty();
        }
        catch (IOException ex) {
            Assert.check(false, "At account settings creation, we only write in byte array, we should not have that exception");
            throw new UserAccountException("Unable to initialize AccountSettings", ex);
        }
        catch (DataException ex) {
            Assert.check(false, "At account settings creation, we only set known properties, we should not have that exception");
            throw new UserAccountException("Unable to initialize AccountSettings", ex);
        }
    }    
    
    /**
     * Load the user settings and set loginName, credential or password if successful.
     * If bytes are null or of length 0, the user is considered as a newly created account.
     * In this case, only the login name is resolved (using the internal user provider).
     */
    public void loadSettings(byte[] bytes) throws UserAccountException { 
       
        try {
            // Missing or empty bytes mean a new account whose name comes from the internal
            // provider via the auth cookie, for example the null returned by
            // NullAccountDatabase.loadUserSettings.
            if (bytes == null || bytes.length == 0) {
                AccountSettings settings = new AccountSettings();
                resolveLegacyLogin(settings);
                this.settings = settings;
            }
            else {
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
                try {
                    //settings without the magic header use the legacy format
                    int header = dataIn.readInt();
                    // Only bytes that start with the int written by writeSettings use the current
                    // format; any other first four bytes send the whole array to the legacy
                    // reader.
                    if (header == -1973) {      
                        readSettings(dataIn);
                    }
                    else {
                        // Passes the original array rather than dataIn, because four bytes have
                        // already been consumed from the stream.
                        loadLegacySettings(bytes);
                    }
                }
                finally {
                    try {
                        dataIn.close();
                    }
                    catch (IOException ex) {
                    }
                }
            }
            
            // Runs after every path, so the read-only flag reflects the current provider even for
            // old data.
            updateReadOnlyProperty();
            settings.savingSuccess();
            settings.validateAgainstDomains();
        }
        catch (IOException ex) {
            Assert.check(false, "Internal error: unable to read user settings" + ex);
            throw new UserAccountException("Internal error: unable to read user settings", ex); 
        }
        catch (DataException ex) {
            throw new UserAccountException("Unable to read AccountSettings from database.", ex);
        }
        
    }
    
    /**
     * Legacy bytes start directly with the AccountSettings data. The stored password is used to
     * log in first, and then the resolved login name replaces the stored one.
     */
    private void loadLegacySettings(byte[] bytes) throws DataException, UserAccountException { 
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
        AccountSettings settings = new AccountSettings(dataIn);
        
        loginWithStoredCredentials(settings);
        resolveLegacyLogin(settings);
        
        this.settings = settings;
    }
    
    /**
     * The provider for providerId must implement InternalAuthenticationProvider, or loading fails.
     * Its resolveUserName maps the auth cookie to the value used as both login and display name;
     * with EmptyAuthProvider as provider 1, for example, every cookie resolves to "guest".
     */
    private void resolveLegacyLogin(AccountSettings settings) throws UserAccountException { 
        
        AuthenticationProvider authProvider = providers.getProvider(providerId);
        if (!(authProvider instanceof InternalAuthenticationProvider)) {
            throw new UserAccountException("Old provider does not implement InternalAuthenticationProvider providerId=" + providerId);
        }
        InternalAuthenticationProvider internalAuthProvider = (InternalAuthenticationProvider) authProvider;
        String loginName = internalAuthProvider.resolveUserName(authCookie);
        
        settings.setLoginName(loginName);
        settings.setUserDisplayName(loginName);
        
        this.loginName = loginName;
    }
    
     private void readSettings(DataInputStream dataIn) throws IOException, DataException, UserAccountException {
        
        //version number
        int storeVersion = dataIn.readInt();
        AccountSettings readSettings = new AccountSettings(dataIn); 

        // loginName must be set before readBackendCredentials and readAccessHandle, because both
        // look up the user's plugin storage by provider id and login name.
        loginName = readSettings.getLoginName();
        // The read order mirrors writeSettings: settings first, then adapter names, then the
        // access handle section.
        readBackendCredentials(dataIn, readSettings);
        readAccessHandle(dataIn);
                
        settings = readSettings; 
    }
    
    private void readAccessHandle(DataInputStream dataIn) throws IOException, UserAccountException {
        
        // The first flag says the handle lives in the plugin; otherwise a second flag says whether
        // a serialized handle follows. An EOFException anywhere in this method is swallowed, so
        // bytes that end before this section load without a handle.
        try {
            //try to retrieve access handle
            if (dataIn.readBoolean()) {
                // In the external case, no bytes should follow in the stream.
                Assert.check(dataIn.available() <= 0, "The user access handle is stored externally but some data are still to be read in the settings stored in the database.");
                if (credentialStorage != null) {
                    try {
                        UserCredentialStorage userCredentialStorage = credentialStorage.getUserStorage(providerId, loginName);
                        if (userCredentialStorage.supportsUserCredentialStorage()) {
                            // If the plugin is missing or no longer supports user storage, only an
                            // error is logged, and accessHandle keeps its previous value.
                            accessHandle = userCredentialStorage.loadUserCredential();
                        }
                        else {
                            TrimmerLog.errorMsg("User credential were stored externaly but the plugin does not support it anymore.");
                        }
                    }
                    catch (CredentialStorageException ex2) {
                        throw new UserAccountException("Error while loading user access handle from plugin " + getStorageClassName(), ex2);
                    }
                }
                else {
                    TrimmerLog.errorMsg("User credential were stored externaly but the plugin is not available anymore.");
                }
            }
            else 
            if (dataIn.readBoolean()) { 
                // Reads the Java-serialized handle written by writeAccessHandle; a handle class
                // missing from the classpath or a broken stream fails the load.
                ObjectInputStream inStream = new ObjectInputStream(dataIn);
                try {
                    accessHandle = (AccessHandle) inStream.readObject();
                }
                catch (IOException ex) { 
                    throw new UserAccountException("Unable to read access handle. This may be due to an error in an authentication plugin for userId=" + loginName + " providerId=" + providerId, ex);
                }
                catch (ClassNotFoundException ex) {
                    throw new UserAccountException("Unable to read access handle. This may be due to an error in an authentication plugin for userId=" + loginName + " providerId=" + providerId, ex);
                }
            }
        }
        catch (EOFException ex) {
            //do nothing, the access handle data is optional
        }
    }

    /**
     * Reads the count and adapter names written by writeSettings, then fetches each credential
     * from external storage and recreates backend settings. Without a storage provider the names
     * are read past and the stored credentials are lost for this load.
     */
    private void readBackendCredentials(DataInputStream dataIn, AccountSettings readSettings) throws UserAccountException, IOException {
        
        // A count of 0 reads nothing further. With a positive count but no storage plugin, the
        // names are still read past so the stream stays aligned for readAccessHandle.
        int count = dataIn.readInt();
        if (count != 0 && credentialStorage == null) {
            TrimmerLog.errorMsg("Some credentials were stored externaly but the plugin is not available anymore.");
            for (int i=0; i<count; i++) {
                dataIn.readUTF();
            }
        }
        else if (count > 0) {
            try {
                UserCredentialStorage userCredential = credentialStorage.getUserStorage(providerId, loginName);
                for (int i=0; i<count; i++) {
                    String adapterName = dataIn.readUTF();
                    Credential credential = userCredential.loadBackendCredential(adapterName);
                    // A null credential from the plugin also fails this check, because instanceof
                    // is false for null.
                    if (!(credential instanceof PasswordCredential)) {
                        throw new UserAccountException("Unable to read credential from plugin " + getStorageClassName() + ". Only PasswordCredential is supported.");
                    }
                    PasswordCredential pwdCredential = (PasswordCredential) credential;
                    // Each fetched credential becomes a backend settings entry under its adapter
                    // name.
                    readSettings.createBackendSettings(adapterName, pwdCredential.getName(), pwdCredential.getPassword(), false);
                }
            }
            catch (CredentialStorageException ex1) {
                throw new UserAccountException("Error while loading backend credential using plugin " + getStorageClassName(), ex1);
            }
            catch (DataException ex) {
                throw new UserAccountException("Error while loading backend credential.", ex);
            }
        }
    }
    
    /**
     * Writes the account settings, moving backend credentials to the external storage when supported.
     */
    public void saveSettings(DataOutputStream dataOut) throws UserAccountException {
        
        //Try to extract backend credential and store them in plugin
        //do NOT remove them from settings, only from the copy that is written. 
        
        settings.setLoginName(loginName); 
        // The login name and display name are refreshed on the live settings before copying, so
        // they are both saved and kept in memory.
        if (accessHandle != null) {
            settings.setUserDisplayName(accessHandle.getUserName());
        }
        else {
            settings.setUserDisplayName(loginName);
        }

        // Only the copy loses extracted backend entries; settings keeps them for use after saving.
        AccountSettings trimmedSettings = settings.copy();
        List storedBackendNames = extractBackendCredentials(trimmedSettings);
        
        try {
            writeSettings(dataOut, trimmedSettings, storedBackendNames);
        }
        catch (IOException ex) {
            Assert.check(false, "Error while serializing account to the database.");
            throw new UserAccountException("Internal error: while serializing account to the database.", ex);
        }

    }
        
    /**
     * Returns the names of adapters whose credentials were moved to the plugin, or an empty list
     * when there is no storage.
     */
    private List extractBackendCredentials(AccountSettings trimmedSettings) throws UserAccountException {
        
        List storedBackendNames = new ArrayList(10);
        
        if (credentialStorage != null) {
            try {
                UserCredentialStorage storage = credentialStorage.getUserStorage(providerId, loginName);
                if (storage.supportsUserCredentialStorage()) {
                }
                
                // Iterates the live settings but removes entries from the copy, so removal never
                // disturbs this iteration.
                for (Iterator iterator=settings.getBackendSettingsNames(); iterator.hasNext();) {
                    String adapterName = (String) iterator.next();
                    if (storage.supportBackendCredentialStorage(adapterName)) {
                        AccountBackendSettings backendSettings = settings.getBackendSettings(adapterName);
                        // Missing entries and entries flagged as account login are left in the
                        // bytes.
                        if (backendSettings != null && !backendSettings.isAccountLogin()) {
                            storage.saveBackendCredential(adapterName, backendSettings.getBackendCredential());
                            trimmedSettings.removeBackendSettings(adapterName);
                            // writeSettings writes these names so that readBackendCredentials
                            // knows which adapters to fetch.
                            storedBackendNames.add(adapterName);
                        }
                    }
                }
            }
            catch (CredentialStorageException ex1) {
                throw new UserAccountException("Unable to store backend credential to external storage.", ex1);
            }
            catch (DataException ex3) {
                Assert.check(false, "Unable to remove backend credential from AccountSettings " + ex3);
                throw new UserAccountException("Internal error: unable to remove backend credential from AccountSettings. This should not occur.", ex3);
            }
        }
        return storedBackendNames;
    }

    /**
     * Layout: int header, int version 16, the settings, an int adapter count, each adapter name as
     * UTF, and then the access handle section.
     */
    private void writeSettings(DataOutputStream dataOut, AccountSettings trimmedSettings, List storedBackendNames) throws UserAccountException, IOException {
        
        //Magic header to detect account settings top bytes in database
        dataOut.writeInt(-1973);
        //Serialization version
        dataOut.writeInt(16);

        trimmedSettings.writeObject(dataOut);
        
        dataOut.writeInt(storedBackendNames.size());
        for (Iterator iterator = storedBackendNames.iterator(); iterator.hasNext();) {
            String adapterName = (String) iterator.next();
            dataOut.writeUTF(adapterName);
        }
        
        writeAccessHandle(dataOut);
    }

    private void writeAccessHandle(DataOutputStream dataOut) throws UserAccountException, IOException {
        
        if (credentialStorage != null) {
            try {
                UserCredentialStorage storage = credentialStorage.getUserStorage(providerId, loginName);
                
                if (storage.supportsUserCredentialStorage()) {
                    // The flag true is written before the plugin save, and readAccessHandle then
                    // expects no more data.
                    dataOut.writeBoolean(true);
                    storage.saveUserCredential(accessHandle);
                    //Exit here, not need to store the access handle in database along the account settings.
                    return;
                }
            }
            catch (CredentialStorageException ex1) {
                throw new UserAccountException("Error while saving user access handle with plugin " + getStorageClassName(), ex1);
            }
        }
            
        //Access handle is not stored externally.
        dataOut.writeBoolean(false);
        //so we write the access handle in the database, if allowed and present
        boolean canWritePwd = settings.isPwdSavingAllowed() && accessHandle != null;
        // The flag is written even when false, so the reader can tell whether an object follows. A
        // true flag requires both the password-saving setting and a present handle.
        dataOut.writeBoolean(canWritePwd);
        if (canWritePwd) {
            // Closing the ObjectOutputStream also closes dataOut, so this must stay the last write
            // of saveSettings.
            ObjectOutputStream outStream = new ObjectOutputStream(dataOut);
            outStream.writeObject(accessHandle);
            outStream.close();
        }
    }
    
    /**
     * Converts this user to an account.
     */
    public Account toAccount() throws UserAccountException {     
        
        boolean pwdReadOnly = !providers.allowsPasswordSaving(providerId);
        String loginName = settings.getLoginName();
        
        UserAccount account = new UserAccount(accountId, loginName, providerId, pwdReadOnly, providers.getProvider(providerId), credentialStorage);
        account.setAccountSettings(settings); 
        // The stored cookie is encoded together with the provider id and login name into the
        // account's auth cookie.
        account.setAuthCookie(new AuthToken(providerId, authCookie, loginName).encode());
        account.setAccessHandle(accessHandle);

        return account;
    }
    
    /**
     * For example, if provider 1 is EmptyAuthProvider, isPasswordSavingAllowed returns false and
     * the property becomes "true"; a non-internal or unregistered provider also gives "true".
     */
    private void updateReadOnlyProperty() throws UserAccountException, IOException, DataException {
        boolean pwdReadOnly = !providers.allowsPasswordSaving(providerId);
        String propertyName = "isUserPasswordReadOnly";
        String requiredValue = String.valueOf(pwdReadOnly);
        
        try {
            // A DataException here is logged and wrapped, while those from ensureUserNameProperty
            // propagate to the caller unchanged.
            settings.setProp(propertyName, requiredValue);
        }
        catch (DataException ex) {
            TrimmerLog.dumpException(ex);
            throw new UserAccountException("Can't modify account settings", ex);
        }
        ensureUserNameProperty();
    }
    
    /**
     * The legacy password is cleared from the settings before any login attempt, so it is never
     * saved again, whatever the outcome.
     */
    private void loginWithStoredCredentials(AccountSettings settings) throws UserAccountException {
  
        String loginName = settings.getLoginName();
        String storedPwd = LegacyPasswordAccess.getPassword(settings);
        LegacyPasswordAccess.setPassword(settings, null);

        if (loginName != null && storedPwd != null) {
            
            PasswordCredential credential = DataFactory.createPasswordCredential(loginName, storedPwd);
            
            try {
                AuthenticationProvider authProvider = providers.getProvider(providerId);
                // On success, the new handle replaces any current one. An invalid stored password
                // is only logged, while a provider error aborts loading.
                this.accessHandle = authProvider.login(credential);
            }
            catch (LoginFailedException ex2) {
                //This may occur if user access rights happen to be removed after last login
                TrimmerLog.errorMsg("Stored user login and password are not valid anymore, they are ignored. Reason:" + ex2);
            }
            catch (AuthenticationException ex3) {
                throw new UserAccountException("Internal or configuration error while login with an old account" , ex3);
            }
        }
    }
    
    private void ensureUserNameProperty() throws IOException, DataException {
        String propertyName = "userName";
        Object defaultProp = settings.getProp(propertyName);
        // Fills userName with the login name only when it is missing, so an existing value is
        // kept.
        if (defaultProp == null) {
            settings.setProp(propertyName, settings.getLoginName());
        }
    }
    
    /**
     * Used only in error messages; returns null when no storage plugin is set.
     */
    private String getStorageClassName() {
        if (credentialStorage == null) {
            return null;
        }
        return credentialStorage.getClass().getName();
    }
}
