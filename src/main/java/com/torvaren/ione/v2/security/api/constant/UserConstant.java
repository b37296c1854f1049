/*
 * Holds the password rule that UserService.getPasswrodRule returns as pattern and message.
 */
package com.torvaren.ione.v2.security.api.constant;

/**
 * 用户相关常量
 */
public class UserConstant {

    /**
     * 密码规则：8-20位，同时包含字母和数字
     */
    public static final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d).{8,20}$";

    public static final String PASSWORD_MESSAGE = "密码长度8-20位，且必须同时包含字母和数字";
}
