/*
 * Keeps the ids of built-in roles in a Guava loading cache owned by a single enum constant, so
 * callers do not query the database on every read. The enum constructor runs init, which builds
 * the cache and stores it in the static field that cache() and getBuiltinRole read. A miss on the
 * BUILTIN_ROLE key runs loadOne, which queries sec_role and returns the role ids with the default
 * role left out. Entries expire five minutes after loading, so role changes show up after at most
 * that delay.
 */
package com.torvaren.ione.v2.security.web.permission.cache;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torvaren.ione.v2.sql.SqlParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public enum  BuiltinRoleCache {
    INSTANCE;

    /**
     * Has no initializer, so the value assigned while INSTANCE is constructed is not overwritten
     * when the rest of the enum's static state is set up.
     */
    private static LoadingCache<String, Optional<Map<String, String>>> cache;

    /**
     * 预先内置，不可删除
     */
    public static final String BUILTIN_ROLE = "BUILTIN_ROLE";
    /**
     * 默认角色，切勿删除
     */
    public static final String DEFAULT_ROLE = "6d5068c7-2a86-4276-9e1c-67b5a3d7ea48";

    BuiltinRoleCache(){
        init();
    }

    private void init() {
        CacheLoader<String, Optional<Map<String, String>>> loader = new CacheLoader<String, Optional<Map<String, String>>>() {

            @Override
            public Optional<Map<String, String>> load(String key) throws Exception {
                return loadOne(key);
            }
        };
        // Creates a new cache with given expiration value for entries
        cache = CacheBuilder.newBuilder()
                // 最多存多少个
                .maximumSize(1000)
                // 自动加载后，存活时间
                .expireAfterWrite(5, TimeUnit.MINUTES)
                // 使用自动加载模式
                .build(loader);
    }

    public static LoadingCache<String, Optional<Map<String, String>>> cache() {
        return INSTANCE.cache;
    }

    @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
    private Optional<Map<String, String>> loadOne(String key) {
        if (key != null && key.equals(BUILTIN_ROLE)) {
            // The ->> operator reads is_built_in from the attributes JSON as text, and that text
            // is compared with 'true'.
            String sql = "SELECT a.id FROM sec_role a WHERE a.attributes->>'is_built_in' = 'true'";
            SqlParam sqlParam = SqlParam.selectParam(sql);
            List<Map<String, Object>> ciList = sqlParam.select();
            Map<String, String> roleMap = new HashMap<>();
            ciList.forEach(it -> {
                final String roleId = (String) it.get("id");

                // 注意：去除默认角色
                if (!roleId.equals(DEFAULT_ROLE)) {
                    roleMap.put(roleId, "");
                }
            });
            return Optional.ofNullable(roleMap);
        }
        return null;
    }

    /**
     * A null key is rejected before the cache is touched; a loader failure reaches the caller as a
     * RuntimeException wrapping the ExecutionException.
     */
    public static Map<String, String> getBuiltinRole(String key){
        Preconditions.checkNotNull(key, "{key} can not be null !");
        try {
            return cache.get(key).get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

}
