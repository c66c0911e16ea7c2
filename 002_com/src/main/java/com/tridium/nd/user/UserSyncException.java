/*
 * Unchecked exception type for user synchronization failures, extending BajaRuntimeException, with
 * constructors taking a message, a cause, both, or neither.
 */
package com.tridium.nd.user;

import javax.baja.sys.BajaRuntimeException;

public class UserSyncException extends BajaRuntimeException {
    public UserSyncException(String str, Throwable cause) {
        super(str, cause);
    }

    public UserSyncException(Throwable cause) {
        super(cause);
    }

    public UserSyncException(String message) {
        super(message);
    }

    public UserSyncException() {
    }
}
