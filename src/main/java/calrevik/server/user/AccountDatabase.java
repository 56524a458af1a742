/*
 * Declares the account store as operations on numeric user ids: users are saved with a linked
 * flag, a provider id and a login name, and findUserId looks them up again by that pair. Settings,
 * session data, credentials and access handles pass in and out as byte arrays whose encoding is
 * left to the callers. Every method except flush and getStorageType reports failure with
 * UserAccountException.
 */
package calrevik.server.user;

import java.util.Date;
import java.util.HashMap;

/**
 * Storage of user accounts: ids, settings, credentials and access handles.
 */
public interface AccountDatabase {

    public void openDatabase() throws UserAccountException;

    public void closeDatabase() throws UserAccountException;

    public void flush();

    public void saveUser(long userId, boolean linked, int providerId, String loginName) throws UserAccountException;

    public void deleteUser(long userId) throws UserAccountException;

    public long[] listUserIds(boolean linked) throws UserAccountException;

    public int getUserState(long accountId) throws UserAccountException;

    public String getStorageType(long accountId);

    public long findUserId(int providerId, String loginName) throws UserAccountException;

    public long[] listLinkedIds(long accountId) throws UserAccountException;

    /**
     * Returns a raw HashMap; the signature fixes neither key nor value types.
     */
    public HashMap loadUserProperties(long accountId) throws UserAccountException;

    public byte[] loadUserSettings(long userId) throws UserAccountException;

    /**
     * Settings and session bytes are stored together in one call.
     */
    public void saveUserSettings(long userId, byte[] settings, byte[] session) throws UserAccountException;

    public void lockUser(long userId) throws UserAccountException;

    public byte[] loadUserCredential(long userId) throws UserAccountException;

    public void saveUserCredential(long userId, byte[] credential) throws UserAccountException;

    public byte[] loadUserAccessHandle(long userId) throws UserAccountException;

    public void saveUserAccessHandle(long userId, byte[] accessHandle) throws UserAccountException;

    public void unlockUser(long userId) throws UserAccountException;

    public void updateLastLogin(long userId, Date lastLogin) throws UserAccountException;

    public long[] listUsersSince(long userId, Date since) throws UserAccountException;

    public long countUsers() throws UserAccountException;

    public long countActiveUsers() throws UserAccountException;

    public long getMaxUserId() throws UserAccountException;

    public long getNextUserId() throws UserAccountException;
}
