/*
 * Checks logins against the password column of calrevik_users over one JDBC connection that init
 * opens and shutdown closes; every query and update in between reuses that connection, so init has
 * to succeed first. login compares the stored password with the submitted one by exact string
 * equality and returns an access handle holding the submitted credential, which
 * getDelegatedCredential later hands to backends. resolveUserName, removeAccount and
 * changePassword work on the same table, each through a prepared statement that binds every value
 * as a string.
 */
package calrevik.server.user;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import calrevik.data.Credential;
import calrevik.data.PasswordCredential;
import calrevik.securityapi.AccessHandle;
import calrevik.securityapi.AuthenticationException;
import calrevik.securityapi.Logger;
import calrevik.securityapi.LoginFailedException;
import calrevik.securityapi.SecurityFactory;

/**
 * Builtin provider with id 1 for CalreVik own logins, kept in the calrevik_users table of a JDBC
 * database (schema: calrevik/server/user/jdbc-users.sql). The auth cookie of an account is its
 * login name.
 */
public class JdbcAuthProvider implements InternalAuthenticationProvider {

    /**
     * Kept after init because open reads the URL and login again to connect.
     */
    private String url;
    private String user;
    private String password;
    /**
     * Used only by shutdown, which cannot throw and so logs instead.
     */
    private Logger logger;
    /**
     * Shared by every query and update; it stays null until open succeeds.
     */
    private Connection connection;

    /**
     * Reads &lt;basePropName&gt;.jdbc.url, .jdbc.user and .jdbc.password, then connects.
     */
    public void init(String basePropName, Properties properties, Logger logger) throws AuthenticationException {
        this.logger = logger;
        // getProperty returns null for a missing key, and that null is passed on to DriverManager
        // unchanged.
        url = properties.getProperty(basePropName + ".jdbc.url");
        user = properties.getProperty(basePropName + ".jdbc.user");
        password = properties.getProperty(basePropName + ".jdbc.password");
        try {
            open();
        }
        catch (UserAccountException ex) {
            // Rewraps the failure so init reports the provider interface's exception type while
            // keeping the SQLException chain as the cause.
            throw new AuthenticationException("Unable to open the user database " + url, ex);
        }
    }

    public void open() throws UserAccountException {
        try {
            connection = DriverManager.getConnection(url, user, password);
        }
        catch (SQLException ex) {
            throw new UserAccountException("Unable to connect to the user database " + url, ex);
        }
    }

    public void close() throws UserAccountException {
        try {
            connection.close();
        }
        catch (SQLException ex) {
            throw new UserAccountException("Unable to close the user database " + url, ex);
        }
    }

    public void shutdown() {
        try {
            close();
        }
        catch (UserAccountException ex) {
            // The cause is the SQLException from close, printed through its toString.
            logger.errorMsg(ex.getMessage() + ": " + ex.getCause());
        }
    }

    public int getProviderId() {
        return 1;
    }

    public boolean isPasswordSavingAllowed() {
        return true;
    }

    public AccessHandle login(Credential credential) throws AuthenticationException {
        if (!(credential instanceof PasswordCredential)) {
            // A non-password credential counts as a refused login, not as a provider error.
            throw new LoginFailedException("Jdbc provider doesn't support non password credentials.");
        }
        PasswordCredential passwordCredential = (PasswordCredential) credential;
        String name = passwordCredential.getName();
        String storedPassword;
        try {
            // queryColumn returns null when no row matches the login name.
            storedPassword = queryColumn("SELECT password FROM calrevik_users WHERE login_name = ?", name);
        }
        catch (SQLException ex) {
            // A database failure is a provider error, which callers can tell apart from a
            // LoginFailedException.
            throw new AuthenticationException("Unable to read the user database", ex);
        }
        // Unknown accounts and wrong passwords fail the same way; a null submitted password
        // against an existing row also fails, since equals(null) is false.
        if (storedPassword == null || !storedPassword.equals(passwordCredential.getPassword())) {
            throw new LoginFailedException("Invalid login or password for account " + name);
        }
        // The login name serves as both user id and user name.
        return SecurityFactory.createAccessHandle("jdbc", name, name, credential);
    }

    public Credential getDelegatedCredential(String loginName, AccessHandle accessHandle) {
        if (accessHandle != null) {
            return accessHandle.getCredential();
        }
        return null;
    }

    public String resolveUserName(String value) throws UserAccountException {
        String loginName;
        try {
            // The cookie is the login name, so this only confirms that a matching row exists and
            // returns the login_name it holds.
            loginName = queryColumn("SELECT login_name FROM calrevik_users WHERE login_name = ?", value);
        }
        catch (SQLException ex) {
            throw new UserAccountException("Unable to read the user database", ex);
        }
        if (loginName == null) {
            throw new UserAccountException("No account for cookie " + value);
        }
        return loginName;
    }

    public String resolveDelegatedUserName(long providerId, String loginName, String extraCookieValue) throws UserAccountException {
        // Returns the login name unchanged and ignores the provider id and the extra cookie value.
        return loginName;
    }

    public void removeAccount(String userName) throws UserAccountException {
        // Deleting an unknown account changes zero rows and raises nothing, unlike changePassword.
        update("DELETE FROM calrevik_users WHERE login_name = ?", new String[] {userName});
    }

    public void changePassword(String userName, String previousPassword, String newPassword) throws UserAccountException {
        // One statement both checks the previous password and sets the new one; the array order
        // newPassword, userName, previousPassword follows the placeholders.
        int count = update("UPDATE calrevik_users SET password = ? WHERE login_name = ? AND password = ?",
                new String[] {newPassword, userName, previousPassword});
        // Zero rows covers an unknown account and a wrong previous password alike; example:
        // ("ann", "old", "new") when ann's stored password is "x" updates nothing and throws.
        if (count == 0) {
            throw new UserAccountException("Invalid login or previous password for account " + userName);
        }
    }

    /**
     * First column of the first row, or null when there is none.
     */
    private String queryColumn(String sql, String value) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            statement.setString(1, value);
            // Closing the statement in the finally block also closes this ResultSet.
            ResultSet result = statement.executeQuery();
            // Only the first row is read; further matches are ignored.
            return result.next() ? result.getString(1) : null;
        }
        finally {
            statement.close();
        }
    }

    /**
     * Binds values[i] to placeholder i + 1 and returns the number of rows affected.
     */
    private int update(String sql, String[] values) throws UserAccountException {
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            try {
                for (int i = 0; i < values.length; i++) {
                    statement.setString(i + 1, values[i]);
                }
                return statement.executeUpdate();
            }
            finally {
                statement.close();
            }
        }
        catch (SQLException ex) {
            // Also catches failures from prepareStatement and from the close in the finally block.
            throw new UserAccountException("Unable to update the user database", ex);
        }
    }
}
