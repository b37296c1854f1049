/*
 * Extends Spring's root-context startup. After the context is created, it registers custom servlet
 * filters, servlets and Shiro realms, then adds realm classes declared in a realm.json resource of
 * each started plugin to the Shiro security manager. Finally it starts the asyncListener bean. A
 * failure in the first three steps is logged and rethrown, which aborts startup. Failures in
 * plugin realm loading are only logged, so startup continues without those realms.
 */
package com.torvaren.ione.v2.web.listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.torvaren.ione.v2.security.web.permission.credentials.CustomCredentialsMatcher;
import com.torvaren.ione.v2.security.web.permission.notify.AsyncListener;
import com.torvaren.ione.v2.web.util.ServletUtils;
import com.torvaren.ione.v2.web.util.ShiroUtils;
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

public class IoneContextLoaderListener extends ContextLoaderListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(IoneContextLoaderListener.class);
    private static final String SPRING_BEAN_SECURITY_MANAGER = "securityManager";
    private static final String SPRING_BEAN_CREDENTIALS_MATCHER = "credentialsMatcher";
    private static final String SHIRO_REALM_CONF = "realm.json";
    private static final String REALM_DATA = "data";
    private static final String REALM_DATA_CLASS = "class";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // Must run first: it creates the WebApplicationContext that the later steps look up for
        // beans.
        super.contextInitialized(event);

        try {
            ServletUtils.addFilters(event);
        } catch (Throwable t) {
            String msg = "加载自定义Filter失败！";
            LOGGER.error(msg, t);
            // Runtime exceptions and errors are rethrown as they are; only checked ones are
            // wrapped in a RuntimeException.
            Throwables.throwIfUnchecked(t);
            throw new RuntimeException(msg, t);
        }

        try {
            ServletUtils.addServlets(event);
        } catch (Throwable t) {
            String msg = "加载自定义Servlet失败！";
            LOGGER.error(msg, t);
            Throwables.throwIfUnchecked(t);
            throw new RuntimeException(msg, t);
        }

        try {
            ShiroUtils.addRealms(event);
        } catch (Throwable t) {
            String msg = "加载自定义Shiro配置Realms失败！";
            LOGGER.error(msg, t);
            Throwables.throwIfUnchecked(t);
            throw new RuntimeException(msg, t);
        }

        // Plugin realm loading catches its own failures, so nothing from it stops startup.
        addCustomRealms(event);

        WebApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        AsyncListener asyncListener = (AsyncListener) ac.getBean("asyncListener");
        // contextInitialized returns only after awaitRunning returns, so startup waits for the
        // listener.
        asyncListener.startAsync().awaitRunning();
    }

    @Deprecated
    private void addCustomRealms(ServletContextEvent event) {
        Map<String, List<String>> pluginClazzs = null;
        try {
            pluginClazzs = loadCustomRealms();
            if (pluginClazzs.isEmpty()) {
                return;
            }
        } catch (Throwable e) {
            LOGGER.info("加载Realm：contextInitialized error", e);
            return;
        }

        WebApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
        // Every plugin realm gets this same matcher bean, overriding whatever matcher the
        // extension had.
        CustomCredentialsMatcher credentialsMatcher = ac.getBean(SPRING_BEAN_CREDENTIALS_MATCHER, CustomCredentialsMatcher.class);

        IPluginService service = ServicesFactory.getService(IPluginService.class);

        List<Realm> realms = Lists.newArrayList();
        for (Map.Entry<String, List<String>> entry : pluginClazzs.entrySet()) {
            for (String clazz : entry.getValue()) {
                try {
                    // A class that cannot be created or configured is logged and skipped, and the
                    // remaining classes still load.
                    AuthorizingRealm realm = service.createExtension(entry.getKey(), clazz);
                    realm.setCredentialsMatcher(credentialsMatcher);
                    LOGGER.info("加载Realm：{}", clazz);
                    realms.add(realm);
                } catch (Throwable e) {
                    LOGGER.warn("类 {} 未找到", clazz);
                }
            }
        }

        // If no realm loaded, the security manager is left untouched.
        if (realms.isEmpty()) {
            return;
        }

        // 获取spring中的securityManager
        DefaultWebSecurityManager securityManager = ac.getBean(SPRING_BEAN_SECURITY_MANAGER, DefaultWebSecurityManager.class);

        // 注入realms
        if (null == securityManager.getRealms()) {
            securityManager.setRealms(realms);
        } else {
            // Existing realms are inserted at the front, so configured realms keep precedence and
            // plugin realms follow in load order.
            realms.addAll(0, securityManager.getRealms());
            securityManager.setRealms(realms);
        }
        LOGGER.info("注入自定义Realm成功");
    }

    private Map<String, List<String>> loadCustomRealms() {
        IPluginService service = ServicesFactory.getService(IPluginService.class);
        List<PluginWrapper> plugins = service.getPlugins();
        if (plugins.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<String>> pluginClazzs = Maps.newHashMap();
        for (PluginWrapper plugin : plugins) {
            // Plugins in any state other than STARTED are ignored, even if they ship a realm.json.
            if (!PluginState.STARTED.equals(plugin.getPluginState())) {
                continue;
            }
            String pluginId = plugin.getPluginId();
            URL url = service.getResource(pluginId, SHIRO_REALM_CONF);
            if (null == url) {
                continue;
            }
            List<String> clazzs = Lists.newArrayList();
            analyzeRealmFile(url, clazzs);
            // Only plugins that declare at least one class get an entry, so an empty map means
            // there is nothing to load.
            if (clazzs.size() > 0) {
                pluginClazzs.put(pluginId, clazzs);
            }
        }
        return pluginClazzs;
    }

    /**
     * Expects a JSON array of objects, each holding data.class. Duplicates are skipped within one
     * file but not across plugins. An error part-way through keeps the classes already added; for
     * example, if the third entry is malformed, the first two are still used.
     */
    private void analyzeRealmFile(URL url, List<String> clazzs) {
        try {
            String json = Resources.toString(url, Charsets.UTF_8);
            JSONArray jsonRealms = JSONObject.parseArray(json);
            if (jsonRealms.size() <= 0) {
                return;
            }
            for (Object jsonObject : jsonRealms) {
                JSONObject jsonRealm = (JSONObject) jsonObject;
                String clazz = jsonRealm.getJSONObject(REALM_DATA).getString(REALM_DATA_CLASS);
                if (clazzs.contains(clazz)) {
                    continue;
                }
                clazzs.add(clazz);
            }
        } catch (Throwable e) {
            LOGGER.warn("加载Realm配置文件错误：{}", url.getPath(), e);
        }
    }
}
