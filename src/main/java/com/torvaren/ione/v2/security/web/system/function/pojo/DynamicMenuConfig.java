/*
 * Holds a list of DynamicMenu entries, stored and returned by reference; null until set.
 */
package com.torvaren.ione.v2.security.web.system.function.pojo;

import java.util.List;

public class DynamicMenuConfig {
    private List<DynamicMenu> menus;

    public List<DynamicMenu> getMenus() {
        return menus;
    }

    public void setMenus(List<DynamicMenu> menus) {
        this.menus = menus;
    }
}
