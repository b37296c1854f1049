/*
 * Plugin extension point that AsyncListener calls for each login event; a handler's exceptions are
 * logged and skipped.
 */
package com.torvaren.ione.v2.security.web.permission.notify;

import ro.fortsoft.pf4j.Extension;
import ro.fortsoft.pf4j.ExtensionPoint;

/**
 * @注释: 异步种应用于登陆成功处理方法
 */
@Extension
public interface AsyncLoginHandler extends ExtensionPoint {
    void execute(AsyncLoginEvent loginEvent);
}
