/*
 * Stand-in for the platform's plugin service (not part of this module), over pf4j 1.3.0's
 * DefaultPluginManager. The plugins folder is "plugins" under the working directory, the one
 * PluginController keeps configs.json / configs_ext.json in; the plugins in it are loaded and started
 * when the service is created, but for those whose state in those files is "disabled".
 */
package com.torvaren.itone.core.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
        Set<String> disabled = disabledPlugins(root);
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
     * Ids of the plugins whose state is "disabled", merged as PluginController.getPluginMap merges:
     * an entry of configs_ext.json over the configs.json entry of the same name, whose id and state
     * fill its blank ones.
     */
    private static Set<String> disabledPlugins(Path root) {
        Map<String, JSONObject> configs = new LinkedHashMap<>();
        for (JSONObject info : read(root.resolve("configs.json"))) {
            configs.put(info.getString("name"), info);
        }
        List<JSONObject> merged = new ArrayList<>();
        for (JSONObject ext : read(root.resolve("configs_ext.json"))) {
            JSONObject src = configs.remove(ext.getString("name"));
            for (String key : new String[] {"id", "state"}) {
                if (src != null && Strings.isNullOrEmpty(ext.getString(key))) {
                    ext.put(key, src.getString(key));
                }
            }
            merged.add(ext);
        }
        merged.addAll(configs.values());
        return merged.stream().filter(info -> "disabled".equals(info.getString("state")))
                .map(info -> info.getString("id")).collect(Collectors.toSet());
    }

    private static List<JSONObject> read(Path path) {
        if (Files.notExists(path)) {
            return Collections.emptyList();
        }
        try {
            return JSON.parseArray(new String(Files.readAllBytes(path), StandardCharsets.UTF_8), JSONObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
