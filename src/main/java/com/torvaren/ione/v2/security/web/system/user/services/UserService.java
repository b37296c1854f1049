/*
 * Implements IUserService by delegating to the CMDB CI service with the user type fixed. Reads
 * pass the type as a parameter, and writes set it on each CI before sending. The CI service is
 * looked up on every call rather than held.
 */
package com.torvaren.ione.v2.security.web.system.user.services;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.api.IUserService;
import com.torvaren.ione.v2.security.api.constant.UserConstant;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;

import java.util.List;
import java.util.Map;

/**
 * 用户服务：用户类型的CI经由CMDB增删改查
 */
public class UserService implements IUserService {

    private static final String TYPE = "fa09796e-762d-4240-be51-a7e1ba3d23b7";

    @Override
    public List<Ci> list(CiComplexCriteria criteria) {
        return getCiService().list(TYPE, criteria);
    }

    @Override
    public Page<Ci> page(PageCiComplexCriteria criteria) {
        return getCiService().page(TYPE, criteria);
    }

    @Override
    public Ci getById(String id) {
        return getCiService().getById(TYPE, id);
    }

    @Override
    public String create(Ci user) {
        // Setting the type overwrites any type the caller put on the CI.
        user.setType(TYPE);
        // 带id的（按指纹找回的已删除用户）由CMDB恢复并以新数据覆盖
        return getCiService().create(user);
    }

    @Override
    public String update(Ci user) {
        user.setType(TYPE);
        getCiService().update(user);
        // Returns the id the caller supplied, not a value from the CI service, so a CI without an
        // id returns null.
        return user.getId();
    }

    @Override
    public int batchUpdate(List<Ci> users) {
        users.forEach(user -> user.setType(TYPE));
        return getCiService().batchUpdate(users);
    }

    @Override
    public int deleteByIds(List<String> ids) {
        ICiService ciService = getCiService();
        // Fetching the ids as user-type CIs filters out ids of other types; for example, with ids
        // {u1, h1} where only u1 is a user, only u1 is deleted. Lists.transform returns a lazy
        // view, so it is copied before deletion.
        List<String> userIds = Lists.transform(ciService.getByIds(TYPE, ids), Ci::getId);
        return userIds.isEmpty() ? 0 : ciService.deleteByIds(Lists.newArrayList(userIds));
    }

    @Override
    public Map getPasswrodRule() {
        return ImmutableMap.of("pattern", UserConstant.PASSWORD_PATTERN, "message", UserConstant.PASSWORD_MESSAGE);
    }

    @Override
    public void clearCache() {
        Sessions.invalidateUserId();
    }

    private ICiService getCiService() {
        return Mappers.getService(ICiService.class);
    }
}
