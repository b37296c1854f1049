/*
 * Authentication failure with a fixed message, used to force a password change at first login.
 */
package com.torvaren.ione.v2.security.exception;

import org.apache.shiro.authc.AuthenticationException;

/**
 * 首次登录，必须先修改密码
 */
public class FirstLoginException extends AuthenticationException {

    public FirstLoginException() {
        super("首次登录必须修改密码");
    }
}
