/*
 * Registers servlets and filters declared by started plugins into the servlet context. Each
 * started plugin's web_ext.json is read once, on first use, into a cached list of WebConfig
 * objects held by WebConfigsHolder. addServlets and addFilters both walk that same list, create
 * each declared class through the plugin service, and register it under its configured name and
 * URL patterns. The two public methods share only that cached list and can run in either order.
 */
package com.torvaren.ione.v2.web.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.Resources;
import com.torvaren.itone.core.plugin.IPluginService;
import com.torvaren.itone.core.service.ServicesFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.fortsoft.pf4j.PluginState;
import ro.fortsoft.pf4j.PluginWrapper;

public final class ServletUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServletUtils.class);

    /**
     * Resource name looked up inside each started plugin; a plugin without it contributes nothing.
     */
    static final String WEB_EXT = "web_ext.json";

    /**
     * 添加自定义Servlet到系统中
     * 
     * @param servletContextEvent 上下文事件
     */
    public static void addServlets(ServletContextEvent servletContextEvent) {
        // The config lookup on the next line is the first access to WebConfigsHolder, so the
        // web_ext.json files are read here or in addFilters, whichever runs first.
        Preconditions.checkNotNull(servletContextEvent);
        List<WebConfig> webConfigs = getWebConfigs();
        // No started plugin supplied web_ext.json, so the plugin service is never fetched.
        if (webConfigs.isEmpty()) {
            return;
        }

        ServletContext context = servletContextEvent.getServletContext();
        IPluginService service = ServicesFactory.getService(IPluginService.class);

        for (WebConfig webConfig : webConfigs) {
            List<ServletConfig> servlets = webConfig.getServlets();
            // A plugin may declare only filters; a missing or empty servlets array skips it here.
            if (servlets == null || servlets.isEmpty()) {
                continue;
            }
            String pluginId = webConfig.getPluginId();
            for (ServletConfig servletConfig : servlets) {
                String clazz = servletConfig.getClazz();
                // Each servlet class is instantiated through the plugin service, using the id of
                // the plugin that declared it.
                Servlet servlet = service.createExtension(pluginId, clazz);
                String name = servletConfig.getName();
                List<String> urls = servletConfig.getUrls();
                String[] urlArray = urls.toArray(new String[0]);
                context.addServlet(name, servlet).addMapping(urlArray);
                LOGGER.debug("已动态加载Servlet： {}", clazz);
            }
        }
    }

    /**
     * 添加自定义Filter到系统中
     * 
     * @param servletContextEvent 上下文事件
     */
    public static void addFilters(ServletContextEvent servletContextEvent) {
        Preconditions.checkNotNull(servletContextEvent);
        List<WebConfig> webConfigs = getWebConfigs();
        if (webConfigs.isEmpty()) {
            return;
        }

        ServletContext context = servletContextEvent.getServletContext();
        IPluginService service = ServicesFactory.getService(IPluginService.class);

        for (WebConfig webConfig : webConfigs) {
            List<FilterConfig> filters = webConfig.getFilters();
            if (filters == null || filters.isEmpty()) {
                continue;
            }
            String pluginId = webConfig.getPluginId();
            for (FilterConfig filterConfig : filters) {
                String clazz = filterConfig.getClazz();
                Filter filter = service.createExtension(pluginId, clazz);
                String name = filterConfig.getName();
                FilterRegistration.Dynamic dynamic = context.addFilter(name, filter);
                // A null async leaves the container's default untouched; only an explicit true or
                // false in the JSON is applied.
                Boolean async = filterConfig.getAsync();
                if (async != null) {
                    dynamic.setAsyncSupported(async);
                }
                Map<String, String> param = filterConfig.getParam();
                // Init parameters are set only when the JSON supplies at least one.
                if (param != null && !param.isEmpty()) {
                    dynamic.setInitParameters(param);
                }
                List<String> urls = filterConfig.getUrls();
                String[] urlArray = urls.toArray(new String[0]);
                // Per the Servlet API, null dispatcher types means REQUEST only, and false places
                // this mapping before filter mappings declared in the deployment descriptor.
                dynamic.addMappingForUrlPatterns(null, false, urlArray);
                LOGGER.debug("已动态加载Filter： {}", clazz);
            }

        }

    }

    /**
     * Reading the holder's field triggers its class initialisation on the first call, so loading
     * happens once and later calls return the same list; plugins started afterwards are not picked
     * up.
     */
    private static List<WebConfig> getWebConfigs() {
        return WebConfigsHolder.webConfigs;
    }

    /**
     * Builds the list in plugin-service order, from plugins in STARTED state that carry
     * web_ext.json; an empty plugin list returns an immutable empty list.
     */
    private static List<WebConfig> loadWebConfigs() {
        IPluginService service = ServicesFactory.getService(IPluginService.class);
        List<PluginWrapper> plugins = service.getPlugins();
        if (plugins.isEmpty()) {
            return Collections.emptyList();
        }

        List<WebConfig> webConfigs = new ArrayList<>();
        for (PluginWrapper plugin : plugins) {
            if (!PluginState.STARTED.equals(plugin.getPluginState())) {
                continue;
            }

            String pluginId = plugin.getPluginId();
            URL url = service.getResource(pluginId, WEB_EXT);
            // 特意忽略不存在web_ext.json文件的Web扩展！
            if (null == url) {
                continue;
            }
            WebConfig webConfig = parseWebConfig(url);
            // Set after parsing so the plugin's real id overrides any pluginId key the JSON itself
            // carries.
            webConfig.setPluginId(pluginId);
            webConfigs.add(webConfig);
        }

        return webConfigs;
    }

    /**
     * Reads the resource as UTF-8 text and binds it to WebConfig with fastjson by property name.
     * An IOException is logged and rethrown unchecked; because this runs inside WebConfigsHolder's
     * static initialiser, the first caller gets ExceptionInInitializerError and later callers
     * NoClassDefFoundError, so one unreadable file stops registration for every plugin.
     */
    static WebConfig parseWebConfig(URL url) {
        try {
            String json = Resources.toString(url, Charsets.UTF_8);
            LOGGER.debug("获取到的自定义Servlet配置为：{}", json);
            return JSON.parseObject(json, WebConfig.class);
        } catch (IOException e) {
            String msg = "获取自定义Servlet配置失败！";
            LOGGER.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Shape of web_ext.json: top-level filters and servlets arrays, either of which may be absent
     * and is then null; pluginId is filled in by loadWebConfigs.
     */
    static final class WebConfig {

        private String pluginId;
        private List<FilterConfig> filters;
        private List<ServletConfig> servlets;

        public WebConfig() {
            super();
        }

        public String getPluginId() {
            return pluginId;
        }

        public void setPluginId(String pluginId) {
            this.pluginId = pluginId;
        }

        public List<FilterConfig> getFilters() {
            return filters;
        }

        public void setFilters(List<FilterConfig> filters) {
            this.filters = filters;
        }

        public List<ServletConfig> getServlets() {
            return servlets;
        }

        public void setServlets(List<ServletConfig> servlets) {
            this.servlets = servlets;
        }

    }

    /**
     * One filter entry: clazz is the class created through the plugin service, name the
     * registration name, async and param are optional, and urls are the patterns passed to
     * addMappingForUrlPatterns.
     */
    static final class FilterConfig {

        private String clazz;
        private String name;
        private Boolean async;
        private Map<String, String> param;
        private List<String> urls;

        public FilterConfig() {
            super();
        }

        public String getClazz() {
            return clazz;
        }

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getAsync() {
            return async;
        }

        public void setAsync(Boolean async) {
            this.async = async;
        }

        public Map<String, String> getParam() {
            return param;
        }

        public void setParam(Map<String, String> param) {
            this.param = param;
        }

        public List<String> getUrls() {
            return urls;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }

    }

    /**
     * One servlet entry: the class to create, its registration name and the URL patterns mapped to
     * it.
     */
    static final class ServletConfig {

        private String clazz;
        private String name;
        private List<String> urls;

        public ServletConfig() {
            super();
        }

        public String getClazz() {
            return clazz;
        }

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getUrls() {
            return urls;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }

    }

    private static final class WebConfigsHolder {

        /**
         * Initialised by the JVM once, on first access, which makes the load lazy without explicit
         * locking since class initialisation is serialised.
         */
        private static final List<WebConfig> webConfigs = loadWebConfigs();

        private WebConfigsHolder() {
            super();
        }

    }

}
