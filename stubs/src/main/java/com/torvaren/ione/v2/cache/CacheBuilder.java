/*
 * Stand-in for the platform's cache builder: an in-process Guava store per namespace (the same
 * namespace gives the same store), entries expiring a number of SECONDS after their write. The
 * stored objects themselves are kept (live references), whatever store or serialize type is asked.
 */
package com.torvaren.ione.v2.cache;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class CacheBuilder {
    private static final Map<String, Cache> STORES = new ConcurrentHashMap<>();

    private String namespace;
    private long expireSeconds;

    private CacheBuilder() {
    }

    /** The value class is accepted for the platform's signature; values are kept as they are. */
    public static CacheBuilder newBuilder(Class<?> valueClass) {
        return new CacheBuilder();
    }

    public CacheBuilder namespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    public CacheBuilder expireAfterWrite(long seconds) {
        this.expireSeconds = seconds;
        return this;
    }

    public CacheBuilder storeType(StoreType storeType) {
        return this;
    }

    public CacheBuilder serializeType(SerializeType serializeType) {
        return this;
    }

    /** The store of the namespace; the first build of a namespace fixes its expiry. */
    public Cache build() {
        Preconditions.checkNotNull(namespace, "{namespace} can't be null");
        return STORES.computeIfAbsent(namespace, name -> new GuavaCache(expireSeconds));
    }

    private static final class GuavaCache implements Cache {
        private final com.google.common.cache.Cache<String, Object> store;

        GuavaCache(long expireSeconds) {
            com.google.common.cache.CacheBuilder<Object, Object> builder = com.google.common.cache.CacheBuilder.newBuilder();
            if (expireSeconds > 0) {
                builder.expireAfterWrite(expireSeconds, TimeUnit.SECONDS);
            }
            store = builder.build();
        }

        @Override
        public Object get(String key) {
            return store.getIfPresent(key);
        }

        @Override
        public void set(String key, Object value) {
            store.put(key, value);
        }

        @Override
        public void invalidate(String key) {
            store.invalidate(key);
        }

        @Override
        public void invalidateAll() {
            store.invalidateAll();
        }

        @Override
        public long size() {
            store.cleanUp();
            return store.size();
        }

        @Override
        public Set<String> keys() {
            return new HashSet<>(store.asMap().keySet());
        }

        @Override
        public Collection<Object> values() {
            return new ArrayList<>(store.asMap().values());
        }
    }
}
