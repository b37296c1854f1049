/*
 * Authentication failure for an account with no role, carrying a message from the caller.
 */
package com.torvaren.ione.v2.security.exception;

import org.apache.shiro.authc.AuthenticationException;

/**
 * 账号没有关联任何角色
 */
public class NoRoleException extends AuthenticationException {

    public NoRoleException(String message) {
        super(message);
    }
}
