/*
 * Shiro authentication failure raised when the login address breaks the account's access rules.
 */
package com.torvaren.ione.v2.security.exception;

import org.apache.shiro.authc.AuthenticationException;

/**
 * 登录地址不满足账号的访问控制规则
 */
public class AclException extends AuthenticationException {

    public AclException(String message) {
        super(message);
    }
}
