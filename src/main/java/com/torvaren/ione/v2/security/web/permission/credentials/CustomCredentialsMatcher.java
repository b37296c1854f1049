/*
 * Shiro credentials check that first rejects expired accounts, then counts attempts per username
 * in the shared "passwordRetryCache" before comparing the submitted password with the stored one.
 * Both token and info credentials must be maps: the token supplies "loginDate" and a char[]
 * "password", and the info supplies "expiration" and a String "password". Expiry is checked first,
 * so an expired account throws without touching the retry counter.
 */
package com.torvaren.ione.v2.security.web.permission.credentials;

import com.torvaren.itone.pas.PasApp;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @注释: 自定义密码校验
 */
public class CustomCredentialsMatcher extends HashedCredentialsMatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomCredentialsMatcher.class);
    /**
     * Read once at class load from the application config; it falls back to 5 when the value is
     * missing or reading it throws.
     */
    private static final int RETRY_COUNT_NUMBER = loadRetryCount(5);
    private Cache<String, AtomicInteger> passwordRetryCache;

    public CustomCredentialsMatcher(CacheManager cacheManager) {
        this.passwordRetryCache = cacheManager.getCache("passwordRetryCache");
    }

    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        return checkExpiration(token, info)
                && checkRetryTimes(token, info);
    }

    private boolean checkExpiration(AuthenticationToken token, AuthenticationInfo info) {

        Map credentials = (Map) token.getCredentials();
        Date loginDate = (Date) credentials.get("loginDate");
        credentials = (Map) info.getCredentials();
        Date infoDate = (Date) credentials.get("expiration");
        // A null expiration means the account never expires; otherwise a login at or after the
        // expiration instant is refused, so an expiration equal to loginDate already throws.
        if (infoDate != null && !loginDate.before(infoDate)) {
            throw new DisabledAccountException();
        }

        return true;
    }

    private boolean checkRetryTimes(AuthenticationToken token, AuthenticationInfo info) {
        String username = (String) token.getPrincipal();
        //retry count + 1
        AtomicInteger retryCount;
        // one counter per user even when logins run at once
        synchronized (this.passwordRetryCache) {
            retryCount = this.passwordRetryCache.get(username);
            if (retryCount == null) {
                retryCount = new AtomicInteger(0);
                this.passwordRetryCache.put(username, retryCount);
            }
        }

        // The attempt is counted before the password is compared, so with the default of 5 the
        // sixth attempt since the last success throws even when the password is right.
        if (retryCount.incrementAndGet() > RETRY_COUNT_NUMBER) {
            throw new ExcessiveAttemptsException();
        }

        Map credentials = (Map) token.getCredentials();
        String tokenPassword = new String((char[]) credentials.get("password"));
        credentials = (Map) info.getCredentials();
        String infoPassword = (String) credentials.get("password");
        // Failures leave the incremented count in place, so consecutive failures add up until a
        // success.
        boolean matches = tokenPassword.equals(infoPassword);
        if (matches) {
            //clear retry count
            this.passwordRetryCache.remove(username);
        }

        return matches;
    }

    private static int loadRetryCount(int defaultValue) {
        try {
            Integer num = PasApp.config.getRetryCountNumber();
            LOGGER.info("从配置文件获取的密码重试次数为：{}", num);
            return num != null ? num.intValue() : defaultValue;
        } catch (Throwable t) {
            LOGGER.warn("从配置文件获取密码重试次数失败！", t);
            return defaultValue;
        }
    }

}
