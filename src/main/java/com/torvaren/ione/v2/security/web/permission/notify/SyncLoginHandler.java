/*
 * Plugin extension point that AsyncListener calls inline on each successful login, before the
 * login event is posted; user is null when no account record matches.
 */
package com.torvaren.ione.v2.security.web.permission.notify;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;

import ro.fortsoft.pf4j.Extension;
import ro.fortsoft.pf4j.ExtensionPoint;

/**
 * @注释: 应用于登录成功时同步执行的处理方法
 */
@Extension
public interface SyncLoginHandler extends ExtensionPoint {
    void execute(AuthenticationToken token, AuthenticationInfo info, Ci user);
}
