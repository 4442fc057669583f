/*
 * A single static Guava EventBus for the whole process; publish posts an event to the subscriber
 * methods of registered listeners that accept its type.
 */
package com.torrotro.deployit.event;

import com.google.common.eventbus.EventBus;

/**
 * The process-wide event bus.
 */
public class EventBusHolder {

    private static final EventBus EVENT_BUS = new EventBus("deployit");

    private EventBusHolder() {}

    public static void publish(Object event) {
        EVENT_BUS.post(event);
    }

    public static void register(Object listener) {
        EVENT_BUS.register(listener);
    }
}
