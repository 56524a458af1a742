/*
 * Builds and holds the server's authentication providers, keyed by provider id, from the
 * configured provider list. Construction reads the list, creates built-in providers by name and
 * loads other entries as classes by reflection. It rejects duplicate ids and initializes each
 * provider before adding it to the map. login tries the registered providers one by one until one
 * returns an access handle, and the lookup methods fetch a provider by id, filter the internal
 * ones, or ask whether a provider permits saving passwords. shutdown stops every provider and
 * leaves the registry unusable.
 */
package calrevik.server.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.AuthenticationProvider;
import calrevik.securityapi.LoginFailedException;
import calrevik.server.TrimmerLog;
import calrevik.util.PropsUtil;

/**
 * This class is related to registration of authentication plugins
 */
class AuthProviderRegistry { 
    
    /**
     * Maps an Integer provider id to its AuthenticationProvider; only initProviders fills it, and
     * shutdown sets it to null.
     */
    private Map providersById = new HashMap(4);
    
    /**
     * Names listed here are created through BuiltinProviders instead of being loaded as class
     * names.
     */
    private static final Set builtinProviderNames = new HashSet(3);

    static {
        builtinProviderNames.add("jdbc");
        builtinProviderNames.add("ldap");
        builtinProviderNames.add("empty");
    }
    
    public static final String PROVIDERS_PROPERTY = "calrevik.security.providers";

    public AuthProviderRegistry(String basePropName, Properties properties) throws UserAccountException {
        initProviders(properties, basePropName);
    }

    private void initProviders(Properties properties, String basePropName) throws UserAccountException {

        // Without the property, only the "jdbc" provider is configured.
        String providerNames = properties.getProperty(PROVIDERS_PROPERTY, "jdbc");
        List plugins = PropsUtil.parseList(providerNames);
        // Runs before the loop, so an LDAP entry added from the system property is created and
        // initialized like a configured one.
        addLdapIfEnabled(plugins);
        
        for (int i = 0; i < plugins.size(); i++) {
            String name = (String) plugins.get(i);
            boolean isInternalProvider = builtinProviderNames.contains(name);
            
            AuthenticationProvider provider;
            if (isInternalProvider) {
                provider = BuiltinProviders.createProvider(name);
            }
            else {
                provider = loadProviderClass(name, isInternalProvider);
            }
            
            // Checked before init, so a provider with a clashing id is never initialized; for
            // example, if two plugins both return id 5, the second one makes construction fail.
            // Any exception here aborts the whole constructor.
            if (providersById.containsKey(new Integer(provider.getProviderId()))) {
                throw new UserAccountException("Authentication plugin class:" + name + " uses a providerId already used by another plugin.");
            }

            try {
                // Every provider receives the same base property name and the full Properties,
                // plus its own new ProviderLogger.
                provider.init(basePropName, properties, new ProviderLogger());
            }
            catch (AuthenticationException ex) {
                throw new UserAccountException("Unable to initialize authentication provider plugin " + name, ex);
            }
            providersById.put(new Integer(provider.getProviderId()), provider);
        }
    }
    
    /**
     * Loads a plugin by fully qualified class name through its public no-argument constructor.
     * Each reflection or cast failure is wrapped in a UserAccountException that names the class.
     */
    private AuthenticationProvider loadProviderClass(String name, boolean isInternalProvider) throws UserAccountException {
        
        AuthenticationProvider authProvider;
        try {
            Class c = Class.forName(name);
            authProvider = (AuthenticationProvider) c.newInstance(); 
        }
        catch (ClassNotFoundException ex) {
            throw new UserAccountException("Unable to find authentication plugin class:" + name, ex);
        }
        catch (IllegalAccessException ex) {
            throw new UserAccountException("Unable to load authentication plugin class:" + name, ex);
        }
        catch (InstantiationException ex) {
            throw new UserAccountException("Unable to instanciate authentication plugin class:" + name, ex);
        }
        catch (ClassCastException ex) {
            throw new UserAccountException("Unable to instanciate authentication plugin class:" + name
                    + ", it doesn't implement interface " + AuthenticationProvider.class.getName(), ex);
        }
        
        // The only caller passes false for isInternalProvider, so any reflectively loaded plugin
        // that returns id 1, 2 or 3 is rejected here.
        int providerId = authProvider.getProviderId();
        //provider ids 1, 2 and 3 are reserved for internal providers
        if (!isInternalProvider && ((providerId == 1) || 
                  (providerId == 3) ||
                  (providerId == 2)) ) {
            throw new UserAccountException("The authentication plugin " + name 
                        + " uses a provider ID which is reserved for internal use : " + authProvider.getProviderId());
        }
        
        return authProvider;
    }
    
    /**
     * Returns null for an id that is not registered.
     */
    public AuthenticationProvider getProvider(int id) {
        return (AuthenticationProvider) providersById.get(new Integer(id));
    }
        
    /**
     * Returns the id of the first provider that accepts the credential together with its handle,
     * or null when none does.
     */
    public LoginResult login(Credential credential) {
        
        //try to login using to every registered provider
        AccessHandle accessHandle = null;
        int providerId = 0;
        
        // Providers are tried in HashMap key order, not configuration order, and the loop stops at
        // the first non-null handle. A LoginFailedException, or a provider that returns null,
        // simply moves on to the next provider.
        for (Iterator providerIterator = providersById.keySet().iterator(); providerIterator.hasNext() && accessHandle == null;) {
            Integer id = (Integer) providerIterator.next();
            try { 
                AuthenticationProvider provider = getProvider(id.intValue());               
                accessHandle = provider.login(credential);
                // Set only after login has returned, so the id always matches the provider that
                // produced the handle.
                providerId = id.intValue();
            }
            catch(LoginFailedException ex) { }
            //this exception should not occur, do not give further information to client that have access to server logs
            catch (AuthenticationException ex) { 
                // A provider that fails this way is logged and skipped for this attempt only; it
                // stays registered.
                TrimmerLog.errorMsg("Internal or configuration error with plugin (providerId=" + id +"). This provider is ignored.");
                TrimmerLog.dumpException(ex);
            }
        }
        
        if (accessHandle == null) {
            return null;
        }
        
        return new LoginResult(providerId, accessHandle, null);
    }

    public Iterator getProviders() {
        return providersById.values().iterator();
    }
    
    /**
     * Returns all providers implementing InternalAuthenticationProvider interface.
     */
    public Iterator getInternalProviders() {
        // Copies the matching providers into a new list, so the returned iterator is not affected
        // by later changes to the map.
        Iterator iterator = getProviders();
        List providers = new ArrayList(2);
        while (iterator.hasNext()) {
            AuthenticationProvider provider = (AuthenticationProvider) iterator.next();
            if (provider instanceof InternalAuthenticationProvider) {
                providers.add(provider);
            }
        }
        return providers.iterator();
    }
    
    /**
     * Returns the internal provider registered with provider id 1.
     */
    public InternalAuthenticationProvider getDefaultInternalProvider() {
        // Returns null when no provider has id 1; the cast throws ClassCastException if provider 1
        // does not implement InternalAuthenticationProvider.
        return (InternalAuthenticationProvider) getProvider(1);
    }
    
    /**
     * Calls shutdown on each provider and then drops the map. After this, getProvider, login and
     * the other lookups cannot be used because the map reference is null.
     */
    public void shutdown() {
        Iterator iterator = getProviders();
        while (iterator.hasNext()) {
            AuthenticationProvider provider = (AuthenticationProvider) iterator.next();
            provider.shutdown();
        }
        providersById.clear();
        providersById = null;
    }
    
    private void addLdapIfEnabled(List plugins) {
        String ldap = "ldap";    
        if (!plugins.contains(ldap)) {
            // The system property defaults to "No" and is trimmed before PropsUtil.isTrue decides.
            // The name is appended only when not already listed, so "ldap" is never added twice
            // this way.
            if (PropsUtil.isTrue(System.getProperty("calrevik.directory.provider.ldap","No").trim())) {
                plugins.add(ldap); 
            } 
        }
    }

    /**
     * Returns false for an unknown id or for a provider that is not internal; only internal
     * providers are asked.
     */
    public boolean allowsPasswordSaving(int providerId) {
        AuthenticationProvider authProvider = getProvider(providerId);
        if (authProvider != null && authProvider instanceof InternalAuthenticationProvider) {
            return ((InternalAuthenticationProvider)authProvider).isPasswordSavingAllowed();
        }
        return false;
    }
}
