/*
 * Caches third-party app configuration records by app name in memory, so a token exchange need not
 * query the CMDB each time. The single enum constant builds a Guava loading cache in its
 * constructor. A cache miss calls loadThirdConfig, which queries the REST config type joined to
 * its linked app and requires exactly one match. Callers read the public cache field directly and
 * must handle the exception get raises when loading fails.
 */
package com.torvaren.ione.v2.security.web.third.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.security.web.third.utils.ThirdAuthenUtil;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import static com.torvaren.ione.v2.security.web.third.constants.ThirdAuthenConstant.*;

public enum ThirdConfigCache {
    INSTANCE;
    public LoadingCache<String, Ci> cache;
    /**
     * Attributes fetched with each config record: the linked app's protocol, ip and port, plus the
     * request method and REST path that the reverse token check reads later.
     */
    private List<String> attributes = Lists.newArrayList(THIRDAPP_PROTOCOL, THIRDAPP_IP, THIRDAPP_PORT, METHOD, REST);

    ThirdConfigCache() {
        CacheLoader<String, Ci> loader = new CacheLoader<String, Ci>() {

            @Override
            public Ci load(@NotNull String app) throws Exception {
                return loadThirdConfig(app);
            }
        };
        // Holds up to 1000 apps. An entry unread for five minutes is evicted, and an entry older
        // than five minutes is reloaded on its next read.
        cache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(5, TimeUnit.MINUTES).refreshAfterWrite(5,
                TimeUnit.MINUTES).build(loader);
    }

    /**
     * google cache loader: runs when the app is not cached and loads its config from db
     */
    private Ci loadThirdConfig(String app) {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.setAssociation(P_APP_ID);
        criteria.setAttributes(attributes);
        criteria.andEq(THIRDAPP_APP, app);
        ICiService ciService = Mappers.getService(ICiService.class);
        List<Ci> cis = ciService.list(SYS_CONFIG_3RD_REST, criteria);
        /* FUN:This app is not support. */
        ThirdAuthenUtil.checkApp(cis.size() == 1, ERROR_CODE_404, ERROR_MSG_APP_NOT_SUPPORT);
        return cis.get(0);
    }
}
