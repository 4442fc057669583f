/*
 * Unchecked exception that carries either a message or a wrapped cause, so callers need not
 * declare it.
 */
package com.torrotro.deployit.util;

public class DeployitKeyStoreException extends RuntimeException {
    public DeployitKeyStoreException(String message) {
        super(message);
    }

    public DeployitKeyStoreException(Throwable cause) {
        super(cause);
    }
}
