/*
 * Account database that stores nothing: every write, lock and lifecycle call does nothing, and
 * every read reports that nothing exists. Lookups and counts return -1, listUserIds returns an
 * empty array, and the other list and load methods return null. Callers must therefore handle both
 * empty and null results.
 */
package calrevik.server.user;

import java.util.Date;
import java.util.HashMap;

public class NullAccountDatabase implements AccountDatabase {

    public void openDatabase() throws UserAccountException {
    }

    public void closeDatabase() throws UserAccountException {
    }

    public void flush() {
    }

    public void saveUser(long userId, boolean linked, int providerId, String loginName) throws UserAccountException {
    }

    public void deleteUser(long userId) throws UserAccountException {
    }

    public long[] listUserIds(boolean linked) throws UserAccountException {
        // Returns an empty array, unlike listLinkedIds and listUsersSince, which return null.
        return new long[0];
    }
    
    public int getUserState(long accountId) throws UserAccountException {
        return -1;
    }

    public String getStorageType(long accountId) {
        return "empty";
    }
    
    public long findUserId(int providerId, String loginName)  throws UserAccountException {
        // Returns -1, meaning no user was found, for any provider and login name.
        return -1;
    }

    public long[] listLinkedIds(long accountId) throws UserAccountException {
        return null;
    }
    
    public HashMap loadUserProperties(long accountId) throws UserAccountException {
        // Returns null, not an empty map, so callers that iterate the result must check it first.
        return null;
    }
    
    public byte[] loadUserSettings(long userId) throws UserAccountException {
        // When given these null settings, UserAccountStore.loadSettings treats the account as
        // newly created.
        return null;
    }

    public void saveUserSettings(long userId, byte[] settings, byte[] session) throws UserAccountException {
    }

    public void lockUser(long userId) throws UserAccountException {
    }

    public byte[] loadUserCredential(long userId) throws UserAccountException {
        return null;
    }

    public void saveUserCredential(long userId, byte[] credential) throws UserAccountException {
    }
    
    public byte[] loadUserAccessHandle(long userId) throws UserAccountException {
        return null;
    }

    public void saveUserAccessHandle(long userId, byte[] accessHandle) throws UserAccountException {
    }

    public void unlockUser(long userId) throws UserAccountException {
    }

    public void updateLastLogin(long userId, Date lastLogin) throws UserAccountException {
    }

    public long[] listUsersSince(long userId, Date since) throws UserAccountException {
        return null;
    }

    public long countUsers() throws UserAccountException {
        // Reports -1 rather than 0; getMaxUserId and getNextUserId return the same value.
        return -1l;
    }

    public long countActiveUsers() throws UserAccountException {
        return -1l;
    }
    
    public long getMaxUserId() throws UserAccountException {
        return -1l;
    }
    
    public long getNextUserId() throws UserAccountException {
        // No id is ever allocated; every call returns -1.
        return -1;
    }    
}
