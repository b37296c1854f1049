/*
 * Stand-in for the platform's process-wide event bus (Guava, synchronous).
 */
package com.torvaren.itone.utils;

import com.google.common.eventbus.EventBus;

public final class GlobalEventBus {
    public static final EventBus INSTANCE = new EventBus("global");

    private GlobalEventBus() {
    }
}
