/*
 * Enum singleton that caches menu ids by key. getMenuId goes through the loading cache. On a miss,
 * slashes and dots in the key become underscores, and menus whose url matches the result, or the
 * result followed by "?" and anything, are looked up. An id is returned only for exactly one
 * match, otherwise "". The builder sets no expiry or size limit, so entries, including "" results,
 * stay cached for the life of the cache.
 */
package com.torvaren.ione.v2.security.web.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.itone.core.service.ServicesFactory;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 功能点缓存
 */
public enum FunctionCache {

    INSTANCE;

    LoadingCache<String, String> loadingCache = CacheBuilder.newBuilder().build(new CacheLoader<String, String>() {
        @Override
        public String load(String key) throws Exception {
            // For example, "sys/user.list" becomes "sys_user_list".
            String matchKey = key.replace("/", "_").replace(".", "_");
            List<Ci> list = getMenusByKey(matchKey);
            // Zero matches and several matches both give "", which the cache stores like any other
            // value.
            if(list != null && list.size() == 1) {
                return String.valueOf(list.get(0).getId());
            }
            return "";
        }
    });


    private List<Ci> getMenusByKey(String matchKey) {
        ICiService service = ServicesFactory.getService(ICiService.class);
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.addAttributes("id");
        criteria.orLike("url", matchKey);
        // The "?%" pattern also matches urls that carry a query string.
        criteria.orLike("url", matchKey + "?%");
        return service.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    }

    public String getMenuId(String key) {
        try {
            return loadingCache.get(key);
        }
        catch(ExecutionException e) {
            // Checked exceptions from load arrive wrapped in ExecutionException and are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
