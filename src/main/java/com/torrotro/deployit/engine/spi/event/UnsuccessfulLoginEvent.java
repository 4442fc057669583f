/*
 * Holds the username given in a login attempt that failed; it cannot change.
 */
package com.torrotro.deployit.engine.spi.event;

public class UnsuccessfulLoginEvent {

    private final String username;

    public UnsuccessfulLoginEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
