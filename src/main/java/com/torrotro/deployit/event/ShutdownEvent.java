package com.torrotro.deployit.event;

/**
 * Asks the server to shut down.
 */
public class ShutdownEvent {
}
