/*
 * Passes a user event to every IUserPluginService extension the plugin service returns, one after
 * another in the order returned, giving each the same event name and user list.
 */
package com.torvaren.ione.v2.security.web.system.user.services;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.api.IUserPluginService;
import com.torvaren.itone.core.plugin.IPluginService;
import com.torvaren.itone.core.service.ServicesFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户事件执行器：依次执行已启动插件中 IUserPluginService 的扩展。
 */
public class UserPluginService implements IUserPluginService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPluginService.class);

    @Override
    public void execute(String event, List<Ci> users) {
        IPluginService pluginService = ServicesFactory.getService(IPluginService.class);
        for (IUserPluginService extension : pluginService.getExtensions(IUserPluginService.class)) {
            // 一个扩展出错只记录日志，其余扩展照常执行
            try {
                extension.execute(event, users);
            } catch (Exception e) {
                // The exception is the last argument, so it is logged as the throwable with its
                // stack trace after the two placeholders are filled.
                LOGGER.warn("用户事件插件 {} 执行 {} 失败！", extension.getClass().getName(), event, e);
            }
        }
    }
}
