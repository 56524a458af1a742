/*
 * Maps the names "empty", "jdbc" and "ldap", matched exactly and case-sensitively, to new provider
 * instances; any other name, null included, raises UserAccountException.
 */
package calrevik.server.user;

import calrevik.securityapi.AuthenticationProvider;

/**
 * Creates the builtin authentication providers by name.
 */
class BuiltinProviders {

    static AuthenticationProvider createProvider(String name) throws UserAccountException {
        if ("empty".equals(name)) {
            return new EmptyAuthProvider();
        }
        if ("jdbc".equals(name)) {
            return new JdbcAuthProvider();
        }
        if ("ldap".equals(name)) {
            return new LdapAuthProvider();
        }
        throw new UserAccountException("Unknown builtin authentication provider:" + name);
    }
}
