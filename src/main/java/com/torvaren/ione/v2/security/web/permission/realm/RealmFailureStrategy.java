/*
 * Shiro authentication strategy that passes when any realm succeeds. When every realm fails, it
 * rethrows the most specific realm exception instead of the generic one. beforeAllAttempts creates
 * an Attempts holder, afterAttempt records failures into it, and afterAllAttempts throws the
 * recorded failure when no principal was collected. The three calls depend on this order and on
 * the aggregate being that Attempts object.
 */
package com.torvaren.ione.v2.security.web.permission.realm;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.pam.AtLeastOneSuccessfulStrategy;
import org.apache.shiro.realm.Realm;

/**
 * 多Realm认证：任一Realm成功即通过；全部失败时抛出Realm自身的异常（优先于UnknownAccountException），
 * 以便LoginUtils区分锁定、过期、重试过多等情况。
 */
public class RealmFailureStrategy extends AtLeastOneSuccessfulStrategy {

    @Override
    public AuthenticationInfo beforeAllAttempts(Collection<? extends Realm> realms, AuthenticationToken token) {
        return new Attempts();
    }

    @Override
    public AuthenticationInfo afterAttempt(Realm realm, AuthenticationToken token, AuthenticationInfo singleRealmInfo,
                                           AuthenticationInfo aggregateInfo, Throwable t) throws AuthenticationException {
        Attempts attempts = (Attempts) aggregateInfo;
        // The first exception is kept and is replaced only while it is an UnknownAccountException.
        // For example, if realm A throws UnknownAccountException and realm B throws
        // LockedAccountException, B's exception is the one thrown at the end.
        if (t instanceof AuthenticationException
                && (attempts.failure == null || attempts.failure instanceof UnknownAccountException)) {
            attempts.failure = (AuthenticationException) t;
        }
        return super.afterAttempt(realm, token, singleRealmInfo, aggregateInfo, t);
    }

    @Override
    public AuthenticationInfo afterAllAttempts(AuthenticationToken token, AuthenticationInfo aggregate) throws AuthenticationException {
        Attempts attempts = (Attempts) aggregate;
        boolean noneSucceeded = aggregate.getPrincipals() == null || aggregate.getPrincipals().isEmpty();
        if (noneSucceeded && attempts.failure != null) {
            throw attempts.failure;
        }
        return super.afterAllAttempts(token, aggregate);
    }

    private static class Attempts extends SimpleAuthenticationInfo {
        private AuthenticationException failure;
    }
}
