package calrevik.securityapi;

import calrevik.data.Credential;

/**
 * Creates the access handles that providers give.
 */
public class SecurityFactory {

    /**
     * authType names the kind of provider that accepted the login; the handle keeps the user and
     * the credential.
     */
    public static AccessHandle createAccessHandle(String authType, String userId, String userName, Credential credential) {
        return new SimpleAccessHandle(userId, userName, credential);
    }

    /**
     * An immutable holder. It is Serializable through AccessHandle, so the credential it keeps is
     * serialized along with it.
     */
    private static class SimpleAccessHandle implements AccessHandle {

        /**
         * A fixed serial version keeps serialized access handles readable for as long as the
         * fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        private String userId;
        private String userName;
        private Credential credential;

        SimpleAccessHandle(String userId, String userName, Credential credential) {
            this.userId = userId;
            this.userName = userName;
            this.credential = credential;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public Credential getCredential() {
            return credential;
        }
    }
}
