package com.torvaren.ione.v2.security.api;

/**
 * 用户个性化设置服务
 */
public interface IUserPreferenceService {

    /**
     * 新建或更新用户的个性化设置
     *
     * @param type    个性化类型（department代表按部门）
     * @param content 设置内容，按部门时为 {"department_id": ..., "display_user_range": "0"|"1"}
     * @return 影响的条数
     */
    Integer setByPreferenceType(String userId, String type, String content);
}
