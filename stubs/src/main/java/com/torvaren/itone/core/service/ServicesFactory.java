/*
 * Stand-in for the platform's service registry: the implementations of an interface come from
 * java.util.ServiceLoader (META-INF/services files), are made once and kept.
 */
package com.torvaren.itone.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServicesFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServicesFactory.class);
    private static final Map<Class<?>, List<Object>> SERVICES = new ConcurrentHashMap<>();

    private ServicesFactory() {
    }

    /** The service of an interface (the first registered implementation). */
    public static <T> T getService(Class<T> type) {
        List<Object> services = load(type);
        if (services.isEmpty()) {
            throw new IllegalStateException("no service registered for " + type.getName());
        }
        return type.cast(services.get(0));
    }

    /** Every registered implementation of an interface; empty when there is none or loading fails. */
    public static <T> List<T> getRemoteServices(Class<T> type) {
        try {
            List<T> services = new ArrayList<>();
            for (Object service : load(type)) {
                services.add(type.cast(service));
            }
            return services;
        } catch (Throwable t) {
            LOGGER.warn("services of {} can't be loaded", type.getName(), t);
            return new ArrayList<>();
        }
    }

    private static List<Object> load(Class<?> type) {
        List<Object> services = SERVICES.get(type);
        if (services != null) {
            return services;
        }
        // a lock rather than computeIfAbsent: a service's constructor may itself look up services
        synchronized (SERVICES) {
            services = SERVICES.get(type);
            if (services == null) {
                List<Object> loaded = new ArrayList<>();
                for (Object service : ServiceLoader.load(type, ServicesFactory.class.getClassLoader())) {
                    loaded.add(service);
                }
                services = Collections.unmodifiableList(loaded);
                SERVICES.put(type, services);
                LOGGER.info("services of {}: {}", type.getName(), services);
            }
            return services;
        }
    }
}
