/*
 * Hands out Shiro caches by name, creating a SessionCache the first time a name is asked for and
 * returning the same instance on later calls. Instances stay in a concurrent map for the manager's
 * lifetime and nothing here removes them.
 */
package com.torvaren.ione.v2.security.web.permission.session.cache;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdaptiveCacheManager implements CacheManager {

    private Logger logger = LoggerFactory.getLogger(AdaptiveCacheManager.class);

    private Map<String, Cache> cacheMap = new ConcurrentHashMap<>();

    @Override
    public <K, V> Cache<K, V> getCache(String cacheName) throws CacheException {
        Preconditions.checkNotNull(cacheName, "cache name must not be null");
        Cache cache = cacheMap.get(cacheName);
        if (cache != null) {
            return cache;
        }
        logger.info("创建Cache {}", cacheName);
        cache = new SessionCache(cacheName);
        cacheMap.put(cacheName, cache);
        // Reading back from the map gives the caller whatever instance the map holds for the name
        // after the put.
        cache = cacheMap.get(cacheName);
        return cache;
    }

}
