/*
 * Stand-in for the platform's namespaced key-value cache.
 */
package com.torvaren.ione.v2.cache;

import java.util.Collection;
import java.util.Set;

public interface Cache {
    Object get(String key);

    void set(String key, Object value);

    void invalidate(String key);

    void invalidateAll();

    long size();

    Set<String> keys();

    Collection<Object> values();
}
