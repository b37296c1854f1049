/*
 * After Spring's root context starts, this collects Shiro realm class names from a realm.json
 * resource in each started plugin. It has the plugin service create each one as an
 * AuthorizingRealm with authentication and authorization caching turned on, then appends them to
 * the realms of the securityManager bean. loadCustomRealms builds a map from plugin id to class
 * names and leaves JSON parsing to analyzeRealmFile, which fills a list the caller passes in. A
 * configuration failure, no classes or no created realms end this step early, so the asyncListener
 * bean is started only after realms are installed.
 */
package com.torvaren.ione.web.listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.torvaren.ione.v2.security.web.permission.notify.AsyncListener;
import com.torvaren.itone.core.plugin.IPluginService;
import com.torvaren.itone.core.service.ServicesFactory;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import ro.fortsoft.pf4j.PluginState;
import ro.fortsoft.pf4j.PluginWrapper;

/**
 * Spring容器启动加载监听
 *
 */
public class IoneContextLoaderListener extends ContextLoaderListener {
    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IoneContextLoaderListener.class);

    /**
     * 安全管理器
     */
    private static final String SPRING_BEAN_SECURITY_MANAGER = "securityManager";

    /**
     * shiro Realm配置文件名
     */
    private static final String SHIRO_REALM_CONF = "realm.json";
    /**
     * Realm数据属性
     */
    private static final String REALM_DATA = "data";
    /**
     * Realm数据Class属性
     */
    private static final String REALM_DATA_CLASS = "class";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Must run first: the WebApplicationContext that the bean lookups below use only exists
        // once the parent has initialized.
        super.contextInitialized(event);

        Map<String, List<String>> pluginClazzs = null;
        // 读取插件中的Realm配置
        try {
            pluginClazzs = loadCustomRealms();
            if (pluginClazzs.isEmpty()) {
                return;
            }
        } catch (Throwable e) {
            // Any failure while reading plugin configuration is logged and leaves the security
            // manager and async listener untouched.
            LOGGER.info("加载Realm：contextInitialized e {}", e);
            return;
        }

        // 加载插件Realm
        IPluginService service = ServicesFactory.getService(IPluginService.class);
        List<Realm> realms = Lists.newArrayList();
        for (Map.Entry<String, List<String>> entry : pluginClazzs.entrySet()) {
            for (String clazz : entry.getValue()) {
                try {
                    // Each class is created through its owning plugin id; any failure for one
                    // class is logged as not found and skips only that class.
                    AuthorizingRealm realm = service.createExtension(entry.getKey(), clazz);
                    // 开启缓存
                    realm.setCachingEnabled(true);
                    // 开启认证缓存
                    realm.setAuthenticationCachingEnabled(true);
                    // 认证缓存名字
                    realm.setAuthenticationCacheName("authenticationCache");
                    // 开启授权缓存
                    realm.setAuthorizationCachingEnabled(true);
                    // 授权缓存名字
                    realm.setAuthorizationCacheName("authorizationCache");
                    LOGGER.info("加载Realm：{}", clazz);
                    realms.add(realm);
                } catch (Throwable e) {
                    LOGGER.warn("类 {} 未找到", clazz);
                }
            }
        }

        // When every creation failed, this returns before touching Spring, so the async listener
        // is not started either.
        if (realms.isEmpty()) {
            return;
        }

        // 注入Realm
        WebApplicationContext ac = WebApplicationContextUtils
                .getWebApplicationContext(event.getServletContext());
        DefaultWebSecurityManager securityManager = ac.getBean(SPRING_BEAN_SECURITY_MANAGER, DefaultWebSecurityManager.class);
        // Sets the plugin realms after the existing ones instead of dropping those, so realms configured
        // in Spring stay ahead of the plugin realms; setRealms gives them the manager's cache manager.
        if (null == securityManager.getRealms()) {
            securityManager.setRealms(realms);
        } else {
            // For example, existing realms [A] and plugin realms [P1, P2] become [A, P1, P2].
            realms.addAll(0, securityManager.getRealms());
            securityManager.setRealms(realms);
        }
        LOGGER.info("注入自定义Realm成功");

        // 启动异步监听服务
        AsyncListener asyncListener = (AsyncListener) ac.getBean("asyncListener");
        // Blocks until the listener reports it is running, so context initialization does not
        // finish before it.
        asyncListener.startAsync().awaitRunning();
    }

    /**
     * 加载自定义Realm
     */
    private Map<String, List<String>> loadCustomRealms() {
        IPluginService service = ServicesFactory.getService(IPluginService.class);
        List<PluginWrapper> plugins = service.getPlugins();
        if (plugins.isEmpty()) {
            // An empty map makes contextInitialized stop with nothing to install.
            return Collections.emptyMap();
        }

        // 拿到已开启的插件数据
        Map<String, List<String>> pluginClazzs = Maps.newHashMap();
        for (PluginWrapper plugin : plugins) {
            // Only plugins in the STARTED state are read, and a plugin with no realm.json resource
            // is skipped.
            if (!PluginState.STARTED.equals(plugin.getPluginState())) {
                continue;
            }
            String pluginId = plugin.getPluginId();
            // 尝试加载Realm配置文件
            URL url = service.getResource(pluginId, SHIRO_REALM_CONF);
            if (null == url) {
                continue;
            }
            List<String> clazzs = Lists.newArrayList();
            analyzeRealmFile(url, clazzs);
            // Plugins whose file yielded no class names are left out, so every value in the map is
            // non-empty.
            if (clazzs.size() > 0) {
                pluginClazzs.put(pluginId, clazzs);
            }
        }

        return pluginClazzs;
    }

    /**
     * 解析Realm配置文件中的Realm数据
     */
    private void analyzeRealmFile(URL url, List<String> clazzs) {
        try {
            String json = Resources.toString(url, Charsets.UTF_8);
            // The file must be a JSON array of objects, each holding a data object with a class
            // string, e.g. [{"data":{"class":"x.MyRealm"}}].
            JSONArray jsonRealms = JSONObject.parseArray(json);
            if (jsonRealms.size() <= 0) {
                return;
            }
            for (Object jsonObject : jsonRealms) {
                JSONObject jsonRealm = (JSONObject) jsonObject;
                String clazz = jsonRealm.getJSONObject(REALM_DATA).getString(REALM_DATA_CLASS);
                // Repeats within one file are dropped, but the same class listed by two plugins
                // appears under both ids.
                if (clazzs.contains(clazz)) {
                    continue;
                }
                clazzs.add(clazz);
            }
        } catch (Throwable e) {
            // A failure partway through stops reading this file, yet class names added before it
            // stay in the caller's list.
            LOGGER.warn("加载Realm配置文件错误：{}", url.getPath(), e);
        }
    }
}
