/*
 * Stand-in for the platform's service lookup of the v2 modules; same registry as ServicesFactory.
 */
package com.torvaren.ione.v2.utils;

import com.torvaren.itone.core.service.ServicesFactory;

public final class Mappers {
    private Mappers() {
    }

    public static <T> T getService(Class<T> type) {
        return ServicesFactory.getService(type);
    }
}
