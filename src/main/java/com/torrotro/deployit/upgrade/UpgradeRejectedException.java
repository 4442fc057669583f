/*
 * Unchecked exception thrown when an upgrade or a verification is refused.
 */
package com.torrotro.deployit.upgrade;

public class UpgradeRejectedException extends RuntimeException {
    public UpgradeRejectedException(String message) {
        super(message);
    }

}
