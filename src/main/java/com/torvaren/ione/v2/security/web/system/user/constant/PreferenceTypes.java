package com.torvaren.ione.v2.security.web.system.user.constant;

/**
 * 用户个性化设置类型配置
 */
public class PreferenceTypes {

    /**
     * 仅显示本部门用户
     */
    public static final String DIRECTLY_UNDER = "0";

    /**
     * 显示所有下级部门用户
     */
    public static final String ALL_SUBORDINATE = "1";

}
