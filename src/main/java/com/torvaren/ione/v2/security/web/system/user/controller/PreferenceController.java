/*
 * Stores one personal setting for the logged-in user. A null or empty type or content is rejected
 * with IllegalArgumentException. Otherwise the user id is read from the session and, with the type
 * and content, passed to IUserPreferenceService, whose Integer result is returned unchanged.
 */
package com.torvaren.ione.v2.security.web.system.user.controller;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.security.api.IUserPreferenceService;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.utils.Mappers;

/**
 * 个性化设置controller
 */
public class PreferenceController {

    /**
     * 设置个性化设置
     * @param type 个性化类型（department代表按部门）
     * @param content 设置内容
     */
    public Integer setByPreferenceType(String type, String content) {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(content), "个性化设置内容不能为空");

        String userId = Sessions.getCurrentUserId();
        IUserPreferenceService service = Mappers.getService(IUserPreferenceService.class);
        return service.setByPreferenceType(userId, type, content);
    }
}
