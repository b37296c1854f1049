/*
 * Stand-in for the platform's plugin change event (not part of this module): the plugin id and the
 * kind of change, for GlobalEventBus subscribers. The stand-in PluginService starts the plugins once
 * and changes none afterwards, so it posts none.
 */
package com.torvaren.itone.core.plugin.pojo;

public class PluginWatchEvent {
    private final String pluginId;
    private final String kind;

    public PluginWatchEvent(String pluginId, String kind) {
        this.pluginId = pluginId;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "PluginWatchEvent{pluginId=" + pluginId + ", kind=" + kind + "}";
    }
}
