/*
 * Extends Shiro's Spring filter factory so that ShiroUtils can add custom filters and chain
 * definitions just before the filter chain manager is built. A failure there is logged and
 * rethrown, which stops the factory.
 */
package com.torvaren.ione.v2.web.listener;

import com.google.common.base.Throwables;
import com.torvaren.ione.v2.web.util.ShiroUtils;
import com.torvaren.itone.core.util.ToJsonWrapper;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.filter.mgt.FilterChainManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyShiroFilterFactory extends ShiroFilterFactoryBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyShiroFilterFactory.class);

    @Override
    protected FilterChainManager createFilterChainManager() {
        try {
            ShiroUtils.addFilters(this);
        } catch (Throwable t) {
            String msg = "加载自定义Shiro配置Filters失败！";
            LOGGER.error(msg, t);
            Throwables.throwIfUnchecked(t);
            throw new RuntimeException(msg, t);
        }

        // Logged after the additions, so the debug output shows the merged configuration.
        LOGGER.debug("增加自定义Shiro配置后Filters： {}", ToJsonWrapper.wrap(getFilters()));
        LOGGER.debug("增加自定义Shiro配置后Chains： {}", ToJsonWrapper.wrap(getFilterChainDefinitionMap()));

        // The parent builds the manager from getFilters and getFilterChainDefinitionMap, so the
        // additions must happen before this call.
        return super.createFilterChainManager();
    }

}
