/*
 * Adapts the application's own cache library to Shiro's Cache interface, turning every key into
 * its string form before use. The backing cache is built lazily on the first put, from the class
 * of that first value, and the initlized flag gates every other operation. Before it is set, get
 * and remove return null, size returns 0, keys and values return null and clear does nothing.
 * Failures from the backing cache are rethrown as CacheException.
 */
package com.torvaren.ione.v2.security.web.permission.session.cache;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cache.CacheBuilder;
import com.torvaren.ione.v2.cache.SerializeType;
import com.torvaren.ione.v2.cache.StoreType;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionCache<K, V> implements Cache<K, V> {
	
	private Logger logger = LoggerFactory.getLogger(SessionCache.class);
	
	private String cacheName;
	
	private com.torvaren.ione.v2.cache.Cache sessionCache;
	
	/**
	 * Set only after init returns, so if init throws, the flag stays false and the next put tries
	 * to build the cache again.
	 */
	private AtomicBoolean initlized = new AtomicBoolean(false);
	
	public SessionCache(String cacheName){
		this.cacheName = cacheName;
	}
	
	private void init(Class clazz){
		Preconditions.checkNotNull(cacheName, "{cacheName} can't  be null");
		sessionCache = CacheBuilder.newBuilder(clazz)
				.namespace(cacheName)
				.expireAfterWrite(3600L)
				.storeType(StoreType.ORDINARY)
				.serializeType(SerializeType.BINARY).build();
	}

	@Override
	public V get(K key) throws CacheException {
		// The null check sits outside the try, so a null key raises NullPointerException, not
		// CacheException.
		Preconditions.checkNotNull(key, "{key} can't be null");
		try {
			if(!initlized.get()) return null;
			
			Object element = sessionCache.get(key.toString());
			
			if (element != null) {
				return (V) element;
			}else{
				return null;
			}
		} catch (Throwable t) {
			throw new CacheException(t);
		}
	}

	@Override
	public V put(K key, V value) throws CacheException {
		Preconditions.checkNotNull(key, "{key} can't be null");
		Preconditions.checkNotNull(value, "{value} can't be null");
		try {
		    if(!initlized.get()){
		        // Checked again under the lock so that two threads making the first put at once
		        // build the backing cache only once.
		        synchronized(cacheName) {
	                if(!initlized.get()){
	                    logger.info("init cache，name = {}, class = {}", cacheName, value.getClass().getName());
	                    init(value.getClass());
	                    initlized.compareAndSet(false, true);
	                }
	            }
		    }
			// Read before the write, so the result is the previous value for the key, or null when
			// there was none.
			V previous = get(key);
			sessionCache.set(key.toString(), value);
			return previous;
		} catch (Throwable t) {
			throw new CacheException(t);
		}
	}

	@Override
	public V remove(K key) throws CacheException {
		Preconditions.checkNotNull(key, "{key} can't be null");
		try {
			if(!initlized.get()) return null;
			V previous = get(key);
			sessionCache.invalidate(key.toString());
			return previous;
		} catch (Throwable t) {
			throw new CacheException(t);
		}
	}

	@Override
	public void clear() throws CacheException {
		try {
			if(!initlized.get()) return;
			sessionCache.invalidateAll();
		} catch (Throwable t) {
			throw new CacheException(t);
		}
	}

	@Override
	public int size() {
		try {
			if(!initlized.get()) return 0;
			return (int) sessionCache.size();
		} catch (Throwable t) {
			throw new CacheException(t);
		}
	}

	@Override
	public Set keys() {
		try {
            if (!initlized.get())
                return null;
            return sessionCache.keys();
        } catch (Throwable t) {
            throw new CacheException(t);
        }
	}

	@Override
	public Collection values() {
		try {
            if (!initlized.get())
                return null;
            return sessionCache.values();
        } catch (Throwable t) {
            throw new CacheException(t);
        }

	}


}
