package com.torvaren.ione.v2.security.web.system.user.constant;

/**
 * 个性化设置常量
 */
public class PreferenceConstant {

    /**
     * 个性化设置类型:按部门
     */
    public static final String DEPARTMENT = "department";

}
