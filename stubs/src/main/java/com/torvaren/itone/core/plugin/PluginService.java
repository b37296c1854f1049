/*
 * Stand-in for the platform's plugin service (not part of this module), over pf4j 1.3.0's
 * DefaultPluginManager. The plugins folder is "plugins" under the working directory, the one
 * PluginController keeps configs.json / configs_ext.json in; the plugins in it are loaded and started
 * when the service is created, but for those whose state in those files is "disabled".
 */
package com.torvaren.itone.core.plugin;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.security.web.system.plugin.PluginController;
import com.torvaren.ione.v2.security.web.system.plugin.PluginInfo;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.fortsoft.pf4j.DefaultPluginManager;
import ro.fortsoft.pf4j.PluginClassLoader;
import ro.fortsoft.pf4j.PluginManager;
import ro.fortsoft.pf4j.PluginWrapper;

public class PluginService implements IPluginService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginService.class);

    private final PluginManager pluginManager;

    public PluginService() {
        Path root = Paths.get(System.getProperty("user.dir"), "plugins");
        // an empty plugins folder is the normal start; pf4j logs an error when it is missing
        root.toFile().mkdirs();
        Set<String> disabled = disabledPlugins();
        pluginManager = new DefaultPluginManager(root) {
            @Override
            protected boolean isPluginDisabled(String pluginId) {
                return disabled.contains(pluginId) || super.isPluginDisabled(pluginId);
            }
        };
        pluginManager.loadPlugins();
        pluginManager.startPlugins();
        LOGGER.info("插件目录 {}：已启动 {} 个插件", pluginManager.getPluginsRoot().toAbsolutePath(),
                pluginManager.getStartedPlugins().size());
    }

    /**
     * Ids of the plugins whose state is "disabled" in configs.json / configs_ext.json, merged as
     * PluginController keeps them.
     */
    private static Set<String> disabledPlugins() {
        return new PluginController().getPluginMap().values().stream().flatMap(List::stream)
                .filter(info -> "disabled".equals(info.getState())).map(PluginInfo::getId).collect(Collectors.toSet());
    }

    @Override
    public List<PluginWrapper> getPlugins() {
        return new ArrayList<>(pluginManager.getPlugins());
    }

    @Override
    public URL getResource(String pluginId, String resourceName) {
        PluginWrapper plugin = pluginManager.getPlugin(pluginId);
        if (plugin == null) {
            return null;
        }
        // findResource searches the plugin's own classpath only; getResource would fall back to the host's.
        return ((PluginClassLoader) plugin.getPluginClassLoader()).findResource(resourceName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T createExtension(String pluginId, String className) {
        PluginWrapper plugin = pluginManager.getPlugin(pluginId);
        Preconditions.checkArgument(plugin != null, "插件 %s 不存在", pluginId);
        Class<?> clazz;
        try {
            clazz = plugin.getPluginClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("插件 " + pluginId + " 中没有类 " + className, e);
        }
        Object extension = pluginManager.getExtensionFactory().create(clazz);
        Preconditions.checkState(extension != null, "插件 %s 的类 %s 无法实例化", pluginId, className);
        return (T) extension;
    }

    @Override
    public <T> List<T> getExtensions(Class<T> type) {
        // pf4j puts a null in the list for an extension it could not instantiate.
        return pluginManager.getExtensions(type).stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
}
