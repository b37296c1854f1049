/*
 * Declares operations on CIs of the user type: listing and paging by criteria, lookup by id,
 * create, partial update, batch update, deletion limited to user CIs, the password rule and
 * clearing the session's cached user.
 */
package com.torvaren.ione.v2.security.api;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;

import java.util.List;
import java.util.Map;

/**
 * 用户服务：用户类型的CI（fa09796e-762d-4240-be51-a7e1ba3d23b7）的增删改查
 */
public interface IUserService {

    List<Ci> list(CiComplexCriteria criteria);

    Page<Ci> page(PageCiComplexCriteria criteria);

    /**
     * @return 用户，不存在时为null
     */
    Ci getById(String id);

    /**
     * 用户带有id（按指纹找回的已删除用户）时恢复并覆盖该用户
     *
     * @return 用户id
     */
    String create(Ci user);

    /**
     * 部分更新：只改动user中带有的属性
     *
     * @return 用户id
     */
    String update(Ci user);

    /**
     * Returns a count from the implementation; UserService sets each CI's type to the user type
     * before delegating.
     */
    int batchUpdate(List<Ci> users);

    /**
     * 只删除ids中属于用户类型的CI
     */
    int deleteByIds(List<String> ids);

    /**
     * 密码规则：pattern（正则）和 message（不满足时的提示）
     */
    Map getPasswrodRule();

    /**
     * 清除用户缓存（当前会话缓存的用户）
     */
    void clearCache();
}
