package com.torvaren.ione.v2.security.api;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;

import java.util.List;

import ro.fortsoft.pf4j.ExtensionPoint;

/**
 * 用户事件的插件扩展点：插件实现本接口（并标注 @Extension），用户事件发生后依次执行。
 */
public interface IUserPluginService extends ExtensionPoint {

    /**
     * @param event 用户事件，例如 userAdd（创建用户之后）
     * @param users 事件涉及的用户
     */
    void execute(String event, List<Ci> users);
}
