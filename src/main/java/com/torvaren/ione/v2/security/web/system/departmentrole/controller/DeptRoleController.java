/*
 * Maintains department-role records and their links to users and roles on top of the CI and
 * relation services. A department-role record is a CI of one fixed type keyed by its department
 * and role attributes. Linking users to such a record also links them directly to the role through
 * a second relation type, and unlinking removes that role link only for users left with no
 * department role for the role. createDepRoleUserRelation replaces a user's whole set in three
 * ordered steps: create the missing records so they have ids, relink the user to those records,
 * then rebuild the role links. Audit fields come from the session user through buildCommon and go
 * on every record and relation created.
 */
package com.torvaren.ione.v2.security.web.system.departmentrole.controller;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.core.collect.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Audit(module = "DepartmentRole")
public class DeptRoleController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeptRoleController.class);

    public Integer createDepRoleUserRelation(String userId, List<Ci> cis) {
        Preconditions.checkNotNull(userId, "{userId} can't be null !");
        Preconditions.checkArgument(cis != null, "{cis} can't be null !");
        IRelationService relService = Mappers.getService(IRelationService.class);
        // cis为空的时候，移除该用户所属的所有部门角色
        if (cis.isEmpty()) {
            // 1、移除该用户与部门角色的关系
            relService.delete(Relations.build("70eeb06a-9619-11e8-9c12-630109b78531", null, userId));
            // 2、移除该用户与角色的关系
            relService.delete(Relations.build("62278b70-4b7d-4d30-88c1-ff818bea6919", null, userId));
            // Returns 0 after clearing, whatever number of relations the deletes removed.
            return 0;
        }
        // The order matters: rebuildDeptRoleUsers reads each element's id, which
        // createNotExistDeptRoles sets on matched and newly created records alike. One common CI
        // carries the creator and modifier for everything made in this call.
        Ci common = buildCommon();
        // 创建不存在的
        createNotExistDeptRoles(cis, common);
        // 部门角色建立用户
        Integer count = rebuildDeptRoleUsers(cis, userId, common, relService);
        // 根据部门角色关联的角色，来建立角色用户
        rebuildRoleUsers(cis, userId, common, relService);
        // The result counts only the department-role links created; the role links rebuilt last
        // are not counted.
        return count;
    }

    public Integer batchUpdate(List<Ci> cis) {
        Preconditions.checkArgument(cis != null && !cis.isEmpty(), "{cis} can't be empty !");
        ICiService ciService = Mappers.getService(ICiService.class);
        String currentUserId = Sessions.getCurrentUserId();
        // Every record is stamped with the session user as modifier before the batch update, and
        // the service's count is returned.
        cis.forEach(it -> it.setModifyUser(currentUserId));
        return ciService.batchUpdate(cis);
    }

    public List<String> batchCreate(List<Ci> cis) {
        Preconditions.checkArgument(cis != null && !cis.isEmpty(), "{cis} can't be empty !");
        ICiService ciService = Mappers.getService(ICiService.class);
        String currentUserId = Sessions.getCurrentUserId();
        // The session user is stamped as creator and modifier, as buildCommon does.
        cis.forEach(it -> it.setCreateUser(currentUserId));
        cis.forEach(it -> it.setModifyUser(currentUserId));
        return ciService.batchCreate(cis);
    }

    public Page<Ci> listUnrelatedUsers(String departmentId, String roleId, PageCiComplexCriteria criteria) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(departmentId), "{departmentId} can't be empty !");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(roleId), "{roleId} can't be empty !");
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        ICiService ciService = Mappers.getService(ICiService.class);
        // 获取 部门角色
        Ci deptRole = getDeptRole(ciService, departmentId, roleId);
        // When no department-role record exists yet, no user can be linked to it, so no exclusion
        // is added and every user matching the criteria is paged.
        if (deptRole != null) {
            // 部门角色 存在，那么查询 用户类型不含有 该部门角色的 用户
            List<String> ids = Lists.newArrayList(deptRole.getId());
            // The exclusion is added to the caller's criteria object, so that instance is changed.
            criteria.relationNotof("70eeb06a-9619-11e8-9c12-630109b78531", ids);
        }
        // 查询 未绑定 该部门角色的用户
        return ciService.page("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
    }

    public Integer relateByUserIds(String departmentId, String roleId, List<String> userIds) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(departmentId), "{departmentId} can't be empty !");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(roleId), "{roleId} can't be empty !");
        Preconditions.checkArgument(userIds != null && !userIds.isEmpty(), "{userIds} can't be empty !");
        Ci common = buildCommon();
        // 获取 部门角色
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.andEq("department", departmentId).andEq("role", roleId);
        ICiService ciService = Mappers.getService(ICiService.class);
        // 不存在时创建 部门角色
        Ci deptRole = ciService.getOne("330d802e-9618-11e8-851e-afe553ce3265", criteria);
        if (deptRole == null) {
            deptRole = new Ci(common);
            deptRole.setType("330d802e-9618-11e8-851e-afe553ce3265");
            deptRole.put("department", departmentId);
            deptRole.put("role", roleId);
            ciService.create(deptRole);
            // The service is expected to write the new id back into deptRole; a null id stops the
            // call here, before any relation is created.
            Preconditions.checkNotNull(deptRole.getId(), "部门角色创建后没有回填ID！");
        }
        String id = deptRole.getId();
        IRelationService relService = Mappers.getService(IRelationService.class);
        // 创建 部门角色-用户 的关联 关系
        Integer count = relService.createNotExists("70eeb06a-9619-11e8-9c12-630109b78531", id, userIds, common);
        // 创建 角色-用户 关联关系
        relService.createNotExists("62278b70-4b7d-4d30-88c1-ff818bea6919", roleId, userIds, common);
        // The returned count comes from the department-role relation call alone.
        return count;
    }

    public Integer relateAll(String departmentId, String roleId, CiComplexCriteria criteria) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(departmentId), "{departmentId} can't be empty !");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(roleId), "{roleId} can't be empty !");
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        ICiService ciService = Mappers.getService(ICiService.class);
        // 获取 部门角色
        Ci deptRole = getDeptRole(ciService, departmentId, roleId);
        // Same exclusion as in listUnrelatedUsers, so only users not yet linked to the record are
        // collected.
        if (deptRole != null) {
            // 部门角色 存在，那么查询 用户类型不含有 该部门角色的 用户
            List<String> ids = Lists.newArrayList(deptRole.getId());
            criteria.relationNotof("70eeb06a-9619-11e8-9c12-630109b78531", ids);
        }
        // 仅返回id字段
        criteria.addAttributes("id");
        List<Ci> users = ciService.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        // No matching users returns 0 here, because relateByUserIds would reject an empty id list.
        if (users.isEmpty()) {
            return 0;
        }
        // All matching users are linked in one relateByUserIds call, which repeats the argument
        // checks and looks up, or creates, the department-role record again.
        List<String> userIds = users.stream().map(Ci::getId).collect(Collectors.toList());
        return relateByUserIds(departmentId, roleId, userIds);
    }

    public Ci getDeptRole(ICiService ciService, String departmentId, String roleId) {
        // 依据 部门  角色 获取 部门角色
        CiComplexCriteria deptRoleCriteria = new CiComplexCriteria();
        // 仅返回id字段
        deptRoleCriteria.addAttributes("id");
        // Returns null when no record matches the department and role pair; only the id is loaded,
        // which is all callers read.
        deptRoleCriteria.andEq("department", departmentId).andEq("role", roleId);
        return ciService.getOne("330d802e-9618-11e8-851e-afe553ce3265", deptRoleCriteria);
    }

    /**
     * 分页查询部门角色与用户的关系,必须包含 反向关联部门角色与用户的关系表
     * 如： O:70eeb06a-9619-11e8-9c12-630109b78531:destination(a)
     *
     * @param criteria 查询条件
     * @return 用户分页数据
     */
    public Page<Ci> listUserRelations(PageCiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        String association = criteria.getFilter().getAssociation();
        String part = "O:70eeb06a-9619-11e8-9c12-630109b78531:destination(";
        // The check is a substring test on the association string, so any alias in the parentheses
        // passes, e.g. destination(a) or destination(x).
        Preconditions.checkArgument(association != null && association.contains(part), "请反向关联部门角色与用户的关系表，以返回关系数据！");
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.page("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
    }

    /**
     * 根据部门角色-用户关系id，删除关系
     *
     * @param roleId      角色id
     * @param userIds     用户id
     * @param relationIds 关系id
     * @return 删除的关系数量
     */
    public Integer deleteUserRelationByIds(String roleId, Set<String> userIds, List<String> relationIds) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(roleId), "{roleId} can't be empty !");
        Preconditions.checkArgument(userIds != null && !userIds.isEmpty(), "{userIds} can't be empty !");
        Preconditions.checkArgument(relationIds != null && !relationIds.isEmpty(), "{relationIds} can't be empty !");
        List<String> users = new ArrayList<>(userIds);
        IRelationService relService = Mappers.getService(IRelationService.class);
        // Relations are deleted by id first, so the query below sees only the department-role
        // links that remain.
        Integer count = relService.deleteByIds(relationIds);
        // 分组查询用户所属部门角色
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.setAssociation("P:source=330d802e-9618-11e8-851e-afe553ce3265(a)");
        criteria.setNotTrans();
        // The query finds remaining links whose source department-role record has this role and
        // whose destination is one of the users, grouped by destination.
        criteria.groupBy("destination");
        criteria.andEq("a.role", roleId).andIn("destination", users);

        ICiService ciService = Mappers.getService(ICiService.class);
        List<Ci> exists = ciService.list("70eeb06a-9619-11e8-9c12-630109b78531", criteria);
        List<String> existIds = CollectionUtils.transformList(exists, it -> it.getString("destination"));
        // 保留不存在关联的用户
        users.removeAll(existIds);
        // 移出无部门角色关联的用户的角色关系
        if (!users.isEmpty()) {
            relService.deleteByKeys("62278b70-4b7d-4d30-88c1-ff818bea6919", Collections.singletonList(roleId), users);
        }
        // Returns only the number of relations deleted by id; the role links removed above are not
        // counted.
        return count;
    }

    /**
     * 删除角色与用户的关联关系
     * 1、如果query为空，那么删除 角色-用户 的关联关系
     * 2、如果query不为空，根据query查询到对应用户，然后删除角色与该用户的关联关系
     * 3、如果没有可删除的关系，那么，直接返回 0
     *
     * @param roleId    角色id
     * @param query     查询条件
     * @return 成功删除的关系数量
     */
    public Integer deleteUserRelations(String roleId, String query) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(roleId), "{roleId} can't be empty !");
        IRelationService relService = Mappers.getService(IRelationService.class);
        ICiService ciService = Mappers.getService(ICiService.class);
        if (Strings.isNullOrEmpty(query)) {
            // 如果query为空，删除 角色-用户 的关联关系
            // 获取 部门角色 作为 用户查询的过滤条件
            CiComplexCriteria criteria = new CiComplexCriteria();
            // 仅返回id字段
            criteria.addAttributes("id");
            criteria.andEq("role", roleId);
            // 部门角色 列表
            List<Ci> deptRoles = ciService.list("330d802e-9618-11e8-851e-afe553ce3265", criteria);
            if (deptRoles.isEmpty()) {
                // 该角色没有关联任何用户，因此无需删除，直接返回 0
                return 0;
            }
            // 批量删除部门角色与用户的关系
            List<String> deptRoleIds = CollectionUtils.transformList(deptRoles, Ci::getId);
            // The links are deleted with the department-role ids as source keys and no destination
            // key.
            Integer count = relService.deleteByKeys("70eeb06a-9619-11e8-9c12-630109b78531", deptRoleIds, null);
            // 删除 角色用户 关系
            relService.delete(Relations.build("62278b70-4b7d-4d30-88c1-ff818bea6919", roleId, null));
            return count;
        } else {
            // 根据query查询到对应用户，然后删除角色与该用户的关联关系
            CiComplexCriteria criteria = new CiComplexCriteria();
            // Each user row is joined to its department-role link as alias a and to that link's
            // source record as alias b, so filtering on b.role finds users linked through this
            // role and a.id gives the link id.
            criteria.setAssociation("O:70eeb06a-9619-11e8-9c12-630109b78531:destination(a).P:source=330d802e-9618-11e8-851e-afe553ce3265(b)");
            criteria.addAttributes("id", "a.id");
            criteria.andEq("b.role", roleId);
            criteria.getFilter().setQuery(query);
            // 用户 数据列表
            List<Ci> users = ciService.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
            // An empty result returns 0 here, because deleteUserRelationByIds rejects empty user
            // and relation lists. A user may appear in several rows, so below the user ids go into
            // a set while every row's link id is kept.
            if (users.isEmpty()) {
                // 该角色没有关联任何满足条件的用户，因此无需删除，直接返回 0
                return 0;
            }

            // 获取关联用户id集合
            Set<String> userIds = ImmutableSet.copyOf(Lists.transform(users, ci -> ci.getId()));
            // 获取关联关系id列表
            List<String> relationIds = Lists.transform(users, ci -> ci.getCi("a").getId());
            // 删除角色-用户关系
            return deleteUserRelationByIds(roleId, userIds, relationIds);
        }
    }

    /**
     * 创建不存在的部门角色
     */
    private void createNotExistDeptRoles(List<Ci> deptRoles, Ci common) {
        ICiService ciService = Mappers.getService(ICiService.class);
        List<Ci> notExists = new ArrayList<>(deptRoles.size());
        // Each input is looked up by its department and role. A match lends its id to the input;
        // otherwise the input becomes a new record of the department-role type with the common
        // audit fields.
        for (Ci deptRole : deptRoles) {
            CiComplexCriteria criteria = new CiComplexCriteria();
            // 仅返回id字段
            criteria.addAttributes("id");
            criteria.andEq("department", deptRole.getString("department"));
            criteria.andEq("role", deptRole.getString("role"));
            Ci old = ciService.getOne("330d802e-9618-11e8-851e-afe553ce3265", criteria);
            if (old != null) {
                // 回填id
                deptRole.setId(old.getId());
            } else {
                deptRole.remove("id");
                deptRole.setType("330d802e-9618-11e8-851e-afe553ce3265");
                deptRole.putAll(common);
                notExists.add(deptRole);
            }
        }
        if (!notExists.isEmpty()) {
            // Only the records not found are created, in one batch.
            List<String> ids = ciService.batchCreate(notExists);
            // 可能存在因为组件问题导致ID无法回填的问题，因此，添加一层 ID回填的判断
            if (notExists.get(0).getId() == null) {
                int s = ids.size();
                for (int i = 0; i < s; i++) {
                    notExists.get(i).setId(ids.get(i));
                }
            }
        }
    }

    /**
     * 部门角色与用户建立关系
     */
    private Integer rebuildDeptRoleUsers(List<Ci> deptRoles, String userId, Ci common, IRelationService relService) {
        // 先删除该用户的部门角色关系
        relService.delete(Relations.build("70eeb06a-9619-11e8-9c12-630109b78531", null, userId));
        // 批量创建部门角色用户关系
        List<String> deptRoleIds = Lists.transform(deptRoles, ci -> ci.getId());
        // Relations.builds pairs each department-role id with the user, using the common audit
        // fields.
        List<Relation> list = Relations.builds(common, "70eeb06a-9619-11e8-9c12-630109b78531", deptRoleIds, userId);
        // Create times are staggered before the batch, so the new links get distinct times in list
        // order.
        addIncrementalCreateTime(list);
        return relService.batchCreate(list);
    }

    private void addIncrementalCreateTime(List<Relation> deptRoleUsers) {
        // Times step by 10 ms in list order: for three relations starting at time t, the create
        // times are t, t+10 and t+20.
        long current = System.currentTimeMillis();
        for (Ci ci : deptRoleUsers) {
            ci.setCreateTime(new Date(current));
            current += 10;
        }
    }

    /**
     * 根据部门角色关联的角色，来建立角色用户
     */
    private void rebuildRoleUsers(List<Ci> deptRoles, String userId, Ci common, IRelationService relService) {
        // Role ids are deduplicated, so department roles with roles [r1, r1, r2] yield [r1, r2].
        List<String> roleIds = deptRoles.stream().map(ci -> ci.getString("role")).distinct().collect(Collectors.toList());
        relService.rebuildForDestination("62278b70-4b7d-4d30-88c1-ff818bea6919", roleIds, userId, common, true);
    }

    private Ci buildCommon() {
        // Holds only the creator and modifier, both set to the session user; callers copy it into
        // new records through new Ci(common) or putAll.
        String currentUserId = Sessions.getCurrentUserId();
        Ci common = new Ci();
        common.setCreateUser(currentUserId);
        common.setModifyUser(currentUserId);
        return common;
    }
}
