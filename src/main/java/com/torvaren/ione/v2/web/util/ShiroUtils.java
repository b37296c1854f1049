/*
 * Merges Shiro realms and Shiro filter settings declared by started plugins into the web
 * application's Shiro setup. Each started plugin's shiro_ext.json is parsed once, on first use,
 * into a cached list held by ShiroConfigsHolder. Both addRealms and addFilters first run a
 * duplicate check over that list, which throws if two entries share a realm class or a filter
 * name. addRealms then appends plugin realms, each given the shared credentials matcher, to the
 * Spring-managed security manager, and addFilters pushes URLs, named filters and chain definitions
 * into the given filter factory.
 */
package com.torvaren.ione.v2.web.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.io.Resources;
import com.torvaren.ione.v2.security.web.permission.credentials.CustomCredentialsMatcher;
import com.torvaren.ione.v2.web.listener.MyShiroFilterFactory;
import com.torvaren.itone.core.collect.CollectionUtils;
import com.torvaren.itone.core.plugin.IPluginService;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.core.util.ToJsonWrapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import ro.fortsoft.pf4j.PluginState;
import ro.fortsoft.pf4j.PluginWrapper;

/**
 * 加载所有插件的Shiro扩展配置。
 * 配置为null或者为空时，加载的是默认配置。
 */
public final class ShiroUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShiroUtils.class);

    /**
     * Spring bean names looked up in the web application context; getBean fails if a bean is
     * missing or not of the requested type.
     */
    private static final String SPRING_BEAN_SECURITY_MANAGER        = "securityManager";
    private static final String SPRING_BEAN_CREDENTIALS_MATCHER     = "credentialsMatcher";
    
    /**
     * Per-plugin resource name; LB is the platform line separator placed before each line of the
     * duplicate report.
     */
    static final String SHIRO_EXT = "shiro_ext.json";
    static final String LB        = StandardSystemProperty.LINE_SEPARATOR.value();

    /**
     * 添加自定义Realm到系统中
     * 
     * @param event 上下文
     */
    public static void addRealms(ServletContextEvent event) {
        // Validation runs on every call, so a duplicate realm class or filter name throws
        // IllegalArgumentException here before any realm is created.
        List<ShiroConf> shiroConfigs = checkShiroConfigs();
        if (shiroConfigs.isEmpty()) {
            return;
        }

        ServletContext context = Preconditions.checkNotNull(event).getServletContext();
        WebApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(context);
        // One credentials matcher bean is shared by every plugin realm created below.
        CustomCredentialsMatcher credentialsMatcher = ac.getBean(SPRING_BEAN_CREDENTIALS_MATCHER, CustomCredentialsMatcher.class);
        
        List<Realm> realms = new ArrayList<Realm>();
        IPluginService service = ServicesFactory.getService(IPluginService.class);
        //从配置中获取需要自定义的realms，如果为空直接跳过
        for (ShiroConf shiroConf : shiroConfigs) {
            WebSecurityManagerConf securityManager = shiroConf.getWebSecurityManager();
            // realms
            List<RealmConf> realmConfigs = securityManager == null ? null : securityManager.getRealms();
            // Plugins with no webSecurityManager section, or no realms in it, contribute nothing.
            if (realmConfigs == null || realmConfigs.isEmpty()) {
                continue;
            }
            
            String pluginId = shiroConf.getPluginId();
            for (RealmConf realmConf : realmConfigs) {
                String clazz = realmConf.getClazz();
                // Each declared class must be an AuthorizingRealm, since the result is assigned to
                // that type to receive the credentials matcher.
                AuthorizingRealm realm = service.createExtension(pluginId, clazz);
                realm.setCredentialsMatcher(credentialsMatcher);
                LOGGER.info("加载Realm：{}", clazz);
                
                realms.add(realm);
            }
        }

        // If no plugin declared a realm, the security manager bean is never fetched or touched.
        if (realms.isEmpty()) {
            return;
        }

        //获取SecurityManager中的Realm，如果存在就新增，不存在就设置
        DefaultWebSecurityManager securityManager = ac.getBean(SPRING_BEAN_SECURITY_MANAGER, DefaultWebSecurityManager.class);
        Collection<Realm> managerRealms = securityManager.getRealms();
        // With no realms yet, the plugin realms become the manager's realms. Otherwise they are set
        // after its existing realms, through setRealms, so the manager's setup reaches them too.
        if (managerRealms == null) {
            securityManager.setRealms(realms);
        } else {
            // Example: manager realms [A] and plugin realms [B, C] yield [A, B, C].
            realms.addAll(0, managerRealms);
            securityManager.setRealms(realms);
        }
        LOGGER.info("注入自定义Realm成功");
    }

    /**
     * 添加自定义Filter到系统中
     * 
     * @param factory 代理工厂
     */
    public static void addFilters(MyShiroFilterFactory factory) {
        List<ShiroConf> shiroConfigs = checkShiroConfigs();
        if (shiroConfigs.isEmpty()) {
            return;
        }

        // Each URL keeps the value from the last plugin, in plugin-service order, that set it
        // non-empty; for example p1 with loginUrl /a and p2 with /b leave /b, while p2 with an
        // empty loginUrl leaves /a.
        String loginUrl = null, successUrl = null, unauthorizedUrl = null;
        // LinkedHashMaps keep declaration order across plugins. Filter names are unique here
        // because the duplicate check has already run; for chains, a later plugin reusing a URL
        // replaces the filter string but keeps that URL's first position.
        Map<String, Filter> filterMap = new LinkedHashMap<>();
        Map<String, String> chainMap = new LinkedHashMap<>();

        IPluginService service = ServicesFactory.getService(IPluginService.class);
        for (ShiroConf shiroConf : shiroConfigs) {
            ShiroFilterFactoryConf factoryConf = shiroConf.getShiroFilterFactory();
            if (factoryConf == null) {
                continue;
            }

            String pluginLoginUrl = factoryConf.getLoginUrl();
            if (!Strings.isNullOrEmpty(pluginLoginUrl)) {
                loginUrl = pluginLoginUrl;
            }
            String pluginSuccessUrl = factoryConf.getSuccessUrl();
            if (!Strings.isNullOrEmpty(pluginSuccessUrl)) {
                successUrl = pluginSuccessUrl;
            }
            String pluginUnauthorizedUrl = factoryConf.getUnauthorizedUrl();
            if (!Strings.isNullOrEmpty(pluginUnauthorizedUrl)) {
                unauthorizedUrl = pluginUnauthorizedUrl;
            }

            String pluginId = shiroConf.getPluginId();
            if (factoryConf.getFilters() != null) {
                for (FilterConf filterConf : factoryConf.getFilters()) {
                    String clazz = filterConf.getClazz();
                    // Each filter class is instantiated through the plugin service with the id of
                    // its declaring plugin and stored under its configured name.
                    Filter filter = service.createExtension(pluginId, clazz);
                    filterMap.put(filterConf.getName(), filter);
                }
            }

            if (factoryConf.getFilterChainDefinitions() != null) {
                for (ChainConf chain : factoryConf.getFilterChainDefinitions()) {
                    chainMap.put(chain.getUrl(), chain.getFilter());
                }
            }

        }

        // 设置到Factory中
        if (!Strings.isNullOrEmpty(loginUrl)) {
            // Factory values are overwritten only when some plugin supplied a non-empty one;
            // otherwise the factory's own values stay.
            factory.setLoginUrl(loginUrl);
        }
        if (!Strings.isNullOrEmpty(successUrl)) {
            factory.setSuccessUrl(successUrl);
        }
        if (!Strings.isNullOrEmpty(unauthorizedUrl)) {
            factory.setUnauthorizedUrl(unauthorizedUrl);
        }
        if (!filterMap.isEmpty()) {
            // Plugin filters are put into the map returned by factory.getFilters(); a name already
            // present in that map is replaced.
            factory.getFilters().putAll(filterMap);
        }
        if (!chainMap.isEmpty()) {
            LOGGER.debug("我到底看看什么样chainMap: {}", ToJsonWrapper.wrap(chainMap));
            Map<String, String> oldChainMap = factory.getFilterChainDefinitionMap();
            // The factory's current chain map and the plugin chains are merged by
            // CollectionUtils.updateExistInsertHead, and the merged map is handed back through the
            // setter below rather than edited in place.
            chainMap = CollectionUtils.updateExistInsertHead(oldChainMap, chainMap);
            LOGGER.debug("我到底看看什么样chainMap: {}", ToJsonWrapper.wrap(chainMap));
            // 重新设置进去
            factory.setFilterChainDefinitionMap(chainMap);
        }
    }

    private static List<ShiroConf> checkShiroConfigs() {
        // On the first call this holder access loads every plugin's shiro_ext.json; the cached
        // list is then validated on each call.
        List<ShiroConf> shiroConfigs = ShiroConfigsHolder.shiroConfigs;
        if (shiroConfigs.isEmpty()) {
            return shiroConfigs;
        }

        checkShiroConfigs(shiroConfigs);
        return shiroConfigs;
    }

    /**
     * Builds the list in plugin-service order from STARTED plugins carrying shiro_ext.json; a
     * parse failure propagates out of the holder's static initialiser, so the first caller gets
     * ExceptionInInitializerError and later ones NoClassDefFoundError.
     */
    private static List<ShiroConf> loadShiroConfigs() {
        IPluginService service = ServicesFactory.getService(IPluginService.class);
        List<PluginWrapper> plugins = service.getPlugins();
        if (plugins.isEmpty()) {
            return Collections.emptyList();
        }

        List<ShiroConf> shiroConfigs = new ArrayList<>();

        for (PluginWrapper plugin : plugins) {
            // 只处理STARTED状态的插件！
            if (!PluginState.STARTED.equals(plugin.getPluginState())) {
                continue;
            }

            String pluginId = plugin.getPluginId();
            URL url = service.getResource(pluginId, SHIRO_EXT);
            // 特意忽略不存在shiro_ext.json文件的Shiro扩展！
            if (null == url) {
                continue;
            }
            ShiroConf shiroConf = parseShiroConfig(url);
            // Set after parsing so the plugin's real id overrides any pluginId key present in the
            // JSON.
            shiroConf.setPluginId(pluginId);
            shiroConfigs.add(shiroConf);
        }

        return shiroConfigs;
    }

    /**
     * 检查配置是否正确，就是为了防止，realm和filter存在重复
     * 
     * @param shiroConfs shiro基础配置
     */
    private static void checkShiroConfigs(List<ShiroConf> shiroConfs) {
        if (shiroConfs.isEmpty()) {
            return;
        }

        // Both maps go from a key (realm class or filter name) to the plugin ids declaring it, one
        // entry per occurrence; a plugin listing the same filter name twice yields [p1, p1] and
        // counts as a duplicate just as two plugins would.
        Map<String, List<String>> realmMap  = new HashMap<>();
        Map<String, List<String>> filterMap = new HashMap<>();

        for (ShiroConf shiroConf : shiroConfs) {
            String pluginId = shiroConf.getPluginId();

            //Realm检查
            WebSecurityManagerConf securityManager = shiroConf.getWebSecurityManager();
            List<RealmConf> realmConfs = securityManager == null ? null : securityManager.getRealms();
            if (realmConfs != null && !realmConfs.isEmpty()) {
                realmConfs.forEach(item -> {
                    String clazz = item.getClazz();
                    realmMap.computeIfAbsent(clazz, k -> new ArrayList<>()).add(pluginId);
                });
            }

            //过滤器检查
            ShiroFilterFactoryConf factoryConf = shiroConf.getShiroFilterFactory();
            List<FilterConf> filterConfs = factoryConf == null ? null : factoryConf.getFilters();
            if (filterConfs != null && !filterConfs.isEmpty()) {
                filterConfs.forEach(item -> {
                    String name = item.getName();
                    filterMap.computeIfAbsent(name, k -> new ArrayList<>()).add(pluginId);
                });
            }
        }

        // Throws only if some key collected more than one plugin id; otherwise returns normally.
        buildExceptionMsg(realmMap, filterMap);
    }

    /**
     * Reports every duplicate at once rather than stopping at the first: each realm class or
     * filter name with two or more plugin ids adds one line naming it and listing the ids joined
     * by comma and space, such as p1, p2. Lines follow HashMap iteration order, so their order is
     * not fixed, and nothing is thrown when no list has more than one entry.
     */
    static void buildExceptionMsg(Map<String, List<String>> realmMap, Map<String, List<String>> filterMap) {
        Joiner joiner = Joiner.on(", ");// , 链接
        // 异常消息
        final StringBuilder sb = new StringBuilder("Shiro扩展配置有误:");
        boolean hasDuplicate = false;

        for (Map.Entry<String, List<String>> entry : realmMap.entrySet()) {
            String clazz = entry.getKey();
            List<String> plugins = entry.getValue();

            // 重复的Realm
            if (plugins.size() > 1) {
                hasDuplicate = true;
                sb.append(LB);
                sb.append("存在重复的realm: ").append(clazz).append(" 在插件[");
                joiner.appendTo(sb, plugins);
                sb.append("]中。");
            }
        }

        for (Map.Entry<String, List<String>> entry : filterMap.entrySet()) {
            String name = entry.getKey();
            List<String> plugins = entry.getValue();

            // 重复的Filter
            if (plugins.size() > 1) {
                hasDuplicate = true;
                sb.append(LB);
                sb.append("存在重复的filter: ").append(name).append(" 在插件[");
                joiner.appendTo(sb, plugins);
                sb.append("]中。");
            }
        }

        if (hasDuplicate) {
            throw new IllegalArgumentException(sb.toString());
        }
    }

    /**
     * 解析Shiro扩展配置
     * 
     * @param url 资源
     * @return 获取shiro配置
     */
    static ShiroConf parseShiroConfig(URL url) {
        // Reads UTF-8 text and binds it to ShiroConf with fastjson by property name; an
        // IOException is logged and rethrown unchecked.
        try {
            String json = Resources.toString(url, Charsets.UTF_8);
            LOGGER.debug("获取到的自定义Shiro配置为：{}", json);
            return JSON.parseObject(json, ShiroConf.class);
        } catch (IOException e) {
            String msg = "获取自定义Shiro配置失败！";
            LOGGER.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Root of shiro_ext.json: optional webSecurityManager and shiroFilterFactory sections, each
     * null when absent and then skipped by both add methods; pluginId is assigned by
     * loadShiroConfigs.
     */
    static final class ShiroConf {

        private String                    pluginId;
        private WebSecurityManagerConf    webSecurityManager;
        private ShiroFilterFactoryConf    shiroFilterFactory;

        public String getPluginId() {
            return pluginId;
        }

        public void setPluginId(String pluginId) {
            this.pluginId = pluginId;
        }

        public WebSecurityManagerConf getWebSecurityManager() {
            return webSecurityManager;
        }

        public void setWebSecurityManager(WebSecurityManagerConf webSecurityManager) {
            this.webSecurityManager = webSecurityManager;
        }

        public ShiroFilterFactoryConf getShiroFilterFactory() {
            return shiroFilterFactory;
        }

        public void setShiroFilterFactory(ShiroFilterFactoryConf shiroFilterFactory) {
            this.shiroFilterFactory = shiroFilterFactory;
        }

    }

    /**
     * The webSecurityManager section: a realms array whose entries each name one realm class.
     */
    static final class WebSecurityManagerConf {

        private List<RealmConf> realms;

        public List<RealmConf> getRealms() {
            return realms;
        }

        public void setRealms(List<RealmConf> realms) {
            this.realms = realms;
        }

    }

    /**
     * One realm entry: clazz is created through the plugin service and must be an
     * AuthorizingRealm.
     */
    static final class RealmConf {

        private String clazz;

        public String getClazz() {
            return clazz;
        }

        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

    }

    /**
     * The shiroFilterFactory section: optional login, success and unauthorized URLs, named
     * filters, and chain definitions mapping a URL pattern to a filter string.
     */
    static final class ShiroFilterFactoryConf {

        private String            loginUrl;
        private String            successUrl;
        private String            unauthorizedUrl;
        private List<FilterConf>  filters;
        private List<ChainConf>   filterChainDefinitions;

        public String getLoginUrl() {
            return loginUrl;
        }

        public void setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        public String getSuccessUrl() {
            return successUrl;
        }

        public void setSuccessUrl(String successUrl) {
            this.successUrl = successUrl;
        }

        public String getUnauthorizedUrl() {
            return unauthorizedUrl;
        }

        public void setUnauthorizedUrl(String unauthorizedUrl) {
            this.unauthorizedUrl = unauthorizedUrl;
        }

        public List<FilterConf> getFilters() {
            return filters;
        }

        public void setFilters(List<FilterConf> filters) {
            this.filters = filters;
        }

        public List<ChainConf> getFilterChainDefinitions() {
            return filterChainDefinitions;
        }

        public void setFilterChainDefinitions(List<ChainConf> filterChainDefinitions) {
            this.filterChainDefinitions = filterChainDefinitions;
        }

    }

    /**
     * Named filter entry; name is both the key in the factory's filter map and the key checked for
     * duplicates across plugins.
     */
    static final class FilterConf {

        private String clazz;
        private String name;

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

    }

    /**
     * Chain entry: url becomes the key and filter the value in the chain definition map.
     */
    static final class ChainConf {

        private String url;
        private String filter;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

    }

    private static final class ShiroConfigsHolder {

        /**
         * Loaded once by JVM class initialisation on first access; later calls reuse this list, so
         * plugins started afterwards are ignored.
         */
        private static final List<ShiroConf> shiroConfigs = loadShiroConfigs();

        private ShiroConfigsHolder() {
            super();
        }

    }

}
