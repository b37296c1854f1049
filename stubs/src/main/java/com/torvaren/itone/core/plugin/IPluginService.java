/*
 * Stand-in for the platform's plugin service interface (not part of this module), obtained through
 * ServicesFactory. Its implementation here, PluginService, runs pf4j 1.3.0.
 */
package com.torvaren.itone.core.plugin;

import java.net.URL;
import java.util.List;

import ro.fortsoft.pf4j.PluginWrapper;

public interface IPluginService {
    /**
     * All loaded plugins; never null.
     */
    List<PluginWrapper> getPlugins();

    /**
     * The named resource of that plugin's own classpath, or null when the plugin lacks it.
     */
    URL getResource(String pluginId, String resourceName);

    /**
     * A new instance of the class, loaded through the plugin's class loader.
     */
    <T> T createExtension(String pluginId, String className);

    /**
     * Instances of every extension of the extension point in started plugins; never null.
     */
    <T> List<T> getExtensions(Class<T> type);
}
