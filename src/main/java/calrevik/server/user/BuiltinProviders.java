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
        throw new UserAccountException("Builtin authentication provider not available:" + name);
    }
}
