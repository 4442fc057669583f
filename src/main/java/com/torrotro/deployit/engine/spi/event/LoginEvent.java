/*
 * Holds the username of a user who has logged in; it cannot change.
 */
package com.torrotro.deployit.engine.spi.event;

public class LoginEvent {

    private final String username;

    public LoginEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
