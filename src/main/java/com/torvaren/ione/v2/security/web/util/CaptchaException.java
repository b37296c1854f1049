/*
 * Shiro authentication failure for a wrong captcha, carrying only its message.
 */
package com.torvaren.ione.v2.security.web.util;

import org.apache.shiro.authc.AuthenticationException;

/**
 * 验证码错误
 */
public class CaptchaException extends AuthenticationException {

    public CaptchaException(String message) {
        super(message);
    }
}
