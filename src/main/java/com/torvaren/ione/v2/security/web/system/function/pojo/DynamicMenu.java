package com.torvaren.ione.v2.security.web.system.function.pojo;

/**
 * 动态菜单配置（DynamicMenuConfig.menus）中的一项。尚无代码读取其内容，故不含属性。
 */
public class DynamicMenu {
}
