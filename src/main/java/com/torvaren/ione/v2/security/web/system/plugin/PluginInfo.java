/*
 * Plain mutable holder for one plugin configuration entry. Every field is an unchecked string, and
 * the class itself neither parses nor validates state, group or type.
 */
package com.torvaren.ione.v2.security.web.system.plugin;

/**
 * 插件配置（plugins/configs.json、configs_ext.json 中的一项）
 */
public class PluginInfo {

    /**
     * 插件id（pf4j 插件id，对应插件CI的 plugin_id）
     */
    private String id;

    private String name;

    /**
     * enabled 或 disabled
     */
    private String state;

    /**
     * 分组
     */
    private String group;

    private String type;

    /**
     * Bean-style accessors, so a bean or JSON mapper can fill the object by property name.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
