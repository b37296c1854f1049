package com.torvaren.ione.v2.security.api.pojo;

/**
 * 用户的安全属性值
 */
public class SecurityAttributes {

    /**
     * account_status：账号已禁用
     */
    public static final Integer ACCOUNT_STATUS_LOCKED = 1;

    /**
     * account_status：账号已开启
     */
    public static final Integer ACCOUNT_STATUS_UNLOCKED = 0;
}
