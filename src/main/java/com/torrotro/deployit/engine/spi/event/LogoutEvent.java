/*
 * Holds the username of a user who has logged out; it cannot change.
 */
package com.torrotro.deployit.engine.spi.event;

public class LogoutEvent {

    private final String username;

    public LogoutEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
