package calrevik.securityapi;

import java.io.Serializable;

import calrevik.data.Credential;

/**
 * What a provider gives for an accepted login.
 */
public interface AccessHandle extends Serializable {

    public String getUserId();

    public String getUserName();

    /**
     * The jdbc and LDAP providers hand this credential back as the delegated backend credential.
     */
    public Credential getCredential();
}
