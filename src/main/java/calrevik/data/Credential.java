package calrevik.data;

import java.io.Serializable;

/**
 * Something that proves who a user is.
 */
public interface Credential extends Serializable {
}
