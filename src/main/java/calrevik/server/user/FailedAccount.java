/*
 * Stands in for an account that could not be loaded. It keeps the failure cause and, when known,
 * the account id. Every other Account query gets an empty, false or zero answer, so callers see an
 * invalid account.
 */
package calrevik.server.user;

import calrevik.data.AccountSettings;
import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;
import calrevik.storeapi.Account;
import calrevik.storeapi.StoreException;

/**
 * Placeholder account for an account that could not be loaded, keeping the cause.
 */
class FailedAccount implements Account {
    
    private Exception cause;
    private long accountId;
    
    /**
     * Tells toString whether an id was given; with the one-argument constructor, accountId stays
     * 0.
     */
    private boolean hasId;
    
    protected FailedAccount(Exception cause) {
        this.cause = cause;
        hasId = false;
    }
    
    protected FailedAccount(long accountId, Exception cause) {
        this.cause = cause;
        this.accountId = accountId;
        hasId = true;
    }
    
    @Override
    public String toString() {
        // Produces, for example, "Id:42 exception:" followed by the cause's toString, or
        // "Id:unknown exception:..." when no id was given.
        StringBuffer result = new StringBuffer("Id:");
        if (hasId) {
            result.append(accountId);
        }
        else {
            result.append("unknown");
        }
        result.append(" exception:").append(cause);
        return result.toString();
    }
    
    //A failed account is never equal to another object
    @Override
    public boolean equals(Object obj) {
        // Returns false even when compared with the same instance, so such an account never
        // matches in an equality-based lookup.
        return false;
    }
    
    @Override
    public int hashCode() {
        // Uses the identity hash code from Object.
        return super.hashCode();
   }
    
    public String toLocalizedString() {
        return toString();
    }
    
    public String getName() {
        return null;
    }
    
    public AccountSettings getAccountSettings() {
       return null;
    }

    public void setAccountSettings(AccountSettings settings) {
    }
        
    public long getId() {
        return accountId;
    }
    
    public boolean isPWReadOnly() {
        return false;
    }
    
    public boolean isShared() {
        //set some sensible value
        return accountId < 0l ;
    }
    
    public int getMaxQueriesInContext() {
        return 0;
    }
    
    /**
     * Always false, which marks this as not a usable account.
     */
    public boolean isValidAccount() {
        return false;
    }
    
    public String getAuthCookie() {
        return null;
    }
    
    public int getProviderId() {
        return 0;
    }

    public void setAccessHandle(AccessHandle accessHandle) {
    }
    
    public AccessHandle getAccessHandle() {
        return null;
    }
    
    public Credential getBackendCredential(String adapterName) throws StoreException {
       return null; 
    }
}
