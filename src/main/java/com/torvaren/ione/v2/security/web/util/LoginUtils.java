/*
 * Turns a failed login into a BusinessException that carries an error code and a user-facing
 * message, after logging the original exception at warn level. The branches are ordered from
 * specific to general. The Shiro exceptions tested here all extend AuthenticationException, so the
 * generic AuthenticationException branch must stay after them. Anything outside these types
 * becomes an UNKNOWN error whose message is taken from the exception or its cause.
 */
package com.torvaren.ione.v2.security.web.util;

import com.torvaren.ione.v2.security.exception.AclException;
import com.torvaren.ione.v2.security.exception.FirstLoginException;
import com.torvaren.ione.v2.security.exception.NoRoleException;
import com.torvaren.itone.core.exception.BusinessException;
import com.torvaren.itone.pas.base.rest.ErrorCode;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginUtils.class);

    /**
     * Never returns normally: every branch throws, so callers can treat a call as the end of the
     * login attempt.
     */
    public static void handleException(Exception e) throws BusinessException {
        LOGGER.warn("登录失败！", e);
        // Unknown user and wrong password produce the same code and text, so the response does not
        // reveal which of the two failed.
        if (e instanceof UnknownAccountException || e instanceof IncorrectCredentialsException) {
            throw new BusinessException(ErrorCode.UNKNOWN_ACCOUNT, "用户名/密码错误");
        } else if (e instanceof ExcessiveAttemptsException) {
            throw new BusinessException(ErrorCode.PASSWORD_RETRY_COUNT, "密码重试次数过多 请五分钟后再重新尝试");
        } else if (e instanceof CaptchaException) {
            throw new BusinessException(ErrorCode.CAPTCHACODE_ERROR, "验证码错误");
        } else if (e instanceof LockedAccountException) {
            throw new BusinessException(ErrorCode.ACCOUNT_LOCK, "账号已被管理员禁用");
        } else if (e instanceof FirstLoginException) {
            throw new BusinessException(10011, "首次登录必须修改密码");
        } else if (e instanceof NoRoleException) {
            throw new BusinessException(ErrorCode.NO_ROLE, "此账号无关联角色");
        } else if (e instanceof AclException) {
            throw new BusinessException(ErrorCode.ACL, "此账号不允许在当前环境登录");
        } else if (e instanceof DisabledAccountException) {
            throw new BusinessException(ErrorCode.ACCOUNT_DISABLE, "帐号已过期!");
        } else if (e instanceof ExpiredCredentialsException) {
            // Unlike the other branches, the exception's own message is passed through unchanged.
            throw new BusinessException(ErrorCode.LICENSE_ERROR, e.getMessage());
        } else if (e instanceof AuthenticationException) {
            throw new BusinessException(ErrorCode.UNKNOWN_ACCOUNT, "用户名/密码错误");
        } else {
            String msg = e.getMessage();
            // Falls back one level only. For example, a RuntimeException with a null message
            // wrapping an exception whose message is "timeout" yields "timeout"; deeper causes are
            // not inspected.
            if (msg == null || msg.isEmpty()) {
                Throwable t = e.getCause();
                if (t != null) {
                    msg = t.getMessage();
                }
            }
            if (msg == null || msg.isEmpty()) {
                msg = "未知异常，请联系系统管理员！";
            }
            throw new BusinessException(ErrorCode.UNKNOWN, msg);
        }
    }

    /**
     * Throwing here blocks instantiation even through reflection, so the class is used only
     * through its static method.
     */
    private LoginUtils() {
        throw new IllegalAccessError();
    }
}
