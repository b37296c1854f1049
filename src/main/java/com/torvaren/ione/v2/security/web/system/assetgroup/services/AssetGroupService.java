/*
 * Keeps asset group relations in the CMDB in step with their sources. syncAssetForUpdate runs a
 * dynamic group's filter and deletes or adds asset relations to match the result, while addAssets
 * only adds. syncRoleUsers turns a group's role grants and the role-to-user relations into one
 * role-type user grant per user, deleting and creating grants until they match; syncUserForUpdate
 * runs it for one group and syncUserForTask for every group that needs it. Nothing is cached, and
 * each call queries the relation service again.
 */
package com.torvaren.ione.v2.security.web.system.assetgroup.services;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.security.api.IAssetGroupService;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 资产组服务。
 * <p>
 * 资产：动态资产组按 filter 重建其资产关系。
 * <p>
 * 用户：资产组授权给角色时，角色的每个用户各得到一条资产组用户授权（grant_type 为角色类型，与直接授权给用户的区分开；
 * 已直接授权给用户的除外），权限取角色授权的权限（多个角色时 W 优先）。资产组的授权或角色的用户变化后重建这些授权。
 */
public class AssetGroupService implements IAssetGroupService {

    private static final String ASSET_RELATION = "4798cc2e-3a1e-4f8a-910d-c31901e2e288";
    private static final String USER_GRANT = "504fc43a-b6c4-4e4f-98be-bdac09d450a1";
    private static final String ROLE_GRANT = "7a9a1457-6604-4e31-9766-1492b3e0d6f3";
    private static final String ROLE_USER = "62278b70-4b7d-4d30-88c1-ff818bea6919";
    /**
     * The grant_type value that marks a user grant as derived from a role; syncRoleUsers deletes
     * only grants that carry it.
     */
    private static final String ROLE_TYPE = "af31b929-529f-4d60-a473-9b70e3e54c09";
    private static final String GRANT_TYPE = "grant_type";
    private static final String PERMISSION = "permission";

    @Override
    public void syncUserForUpdate(Ci assetGroup) {
        syncRoleUsers(assetGroup.getId());
    }

    @Override
    public void syncUserForTask() {
        IRelationService service = getRelationService();
        // 有角色授权的资产组，以及还留有角色用户授权的资产组（其角色授权已删除）
        Set<String> groupIds = new LinkedHashSet<>();
        service.queryList(Relations.build(ROLE_GRANT, null, null)).forEach(it -> groupIds.add(it.getSource()));
        // The set drops duplicates, so a group found by both queries or holding several grants is
        // synced once, in the order it was first seen.
        service.queryList(roleUserGrant(null)).forEach(it -> groupIds.add(it.getSource()));
        groupIds.forEach(this::syncRoleUsers);
    }

    @Override
    public void syncAssetForUpdate(String assetGroupId, String ciType, String filter, String userId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(ciType), "{ciType} can't be empty !");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(filter), "{filter} can't be empty !");

        CiComplexCriteria criteria = JSON.parseObject(filter, CiComplexCriteria.class);
        // Only ids are compared below, so this replaces any attribute list given in the filter
        // JSON.
        criteria.setAttributes(Lists.newArrayList("id"));
        ICiService ciService = Mappers.getService(ICiService.class);
        Set<String> assets = ciService.list(ciType, criteria).stream()
                .map(Ci::getId)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        IRelationService service = getRelationService();
        // Deletes relations whose destination no longer matches. For example, with existing
        // members {a, b, c} and a filter result of {b, c, d}, the relation to a is deleted, and
        // addAssets then creates only d because b and c already exist.
        List<String> stale = service.queryList(Relations.build(ASSET_RELATION, assetGroupId, null)).stream()
                .filter(it -> !assets.contains(it.getDestination()))
                .map(Relation::getId)
                .collect(Collectors.toList());
        if (!stale.isEmpty()) {
            service.deleteByIds(stale);
        }
        addAssets(assetGroupId, assets, userId);
    }

    @Override
    public Integer addAssets(String assetGroupId, List<String> assetIds) {
        return addAssets(assetGroupId, new LinkedHashSet<>(assetIds), Sessions.getCurrentUserId());
    }

    /**
     * 为尚未在组内的资产建立资产组到资产的关系
     *
     * @return 新建的关系数
     */
    private int addAssets(String assetGroupId, Set<String> assetIds, String userId) {
        if (assetIds.isEmpty()) {
            return 0;
        }
        Ci common = new Ci();
        common.setModifyUser(userId);
        return getRelationService().createNotExists(ASSET_RELATION, assetGroupId, new ArrayList<>(assetIds), common);
    }

    /**
     * 按资产组的角色授权重建其角色用户授权：补上缺少的，删除多余的
     */
    private void syncRoleUsers(String groupId) {
        IRelationService service = getRelationService();
        Map<String, Object> rolePermissions = new LinkedHashMap<>();
        for (Relation grant : service.queryList(Relations.build(ROLE_GRANT, groupId, null))) {
            putPermission(rolePermissions, grant.getDestination(), grant.get(PERMISSION));
        }

        Map<String, Object> userPermissions = new LinkedHashMap<>();
        // With no role grants the map stays empty, so every role-type user grant of the group is
        // deleted below.
        if (!rolePermissions.isEmpty()) {
            AndWhereClause where = new AndWhereClause();
            where.addSimple("source", "in", new ArrayList<>(rolePermissions.keySet()));
            for (Relation roleUser : service.queryList(ROLE_USER, where)) {
                // A user in several roles gets W if any of those roles has it; for example, roles
                // holding R and W give W whichever order the relations come back in.
                putPermission(userPermissions, roleUser.getDestination(), rolePermissions.get(roleUser.getSource()));
            }
        }

        // 资产组到用户的授权每个用户只有一条：已直接授权给用户的不再另建；权限已变的删除后重建
        List<String> stale = new ArrayList<>();
        // Removing a user from userPermissions is what keeps them out of the create step. Direct
        // grants always remove the user; role-type grants do so only when the permission is
        // unchanged. For example, a stored role-type R for a user who now derives W is deleted and
        // then recreated as W.
        for (Relation grant : service.queryList(Relations.build(USER_GRANT, groupId, null))) {
            String userId = grant.getDestination();
            boolean keep = userPermissions.containsKey(userId)
                    && Objects.equals(userPermissions.get(userId), grant.get(PERMISSION));
            if (!ROLE_TYPE.equals(grant.get(GRANT_TYPE)) || keep) {
                userPermissions.remove(userId);
            } else {
                stale.add(grant.getId());
            }
        }
        if (!stale.isEmpty()) {
            service.deleteByIds(stale);
        }

        if (!userPermissions.isEmpty()) {
            List<Relation> grants = new ArrayList<>(userPermissions.size());
            userPermissions.forEach((userId, permission) -> {
                // roleUserGrant adds the role-type marker, which lets later syncs recognise and
                // replace these grants.
                Relation grant = roleUserGrant(groupId);
                grant.setDestination(userId);
                grant.put(PERMISSION, permission);
                grants.add(grant);
            });
            service.batchCreate(grants);
        }
    }

    /**
     * 同一个键有多个权限时 W 优先
     */
    private void putPermission(Map<String, Object> permissions, String key, Object permission) {
        // The first value seen is kept unless a later one is W; a later R or null never replaces
        // an earlier value.
        if (!permissions.containsKey(key) || "W".equals(permission)) {
            permissions.put(key, permission);
        }
    }

    /**
     * @return 资产组的角色用户授权（groupId 为 null 时匹配所有资产组）
     */
    private Relation roleUserGrant(String groupId) {
        Relation relation = Relations.build(USER_GRANT, groupId, null);
        relation.put(GRANT_TYPE, ROLE_TYPE);
        return relation;
    }

    private IRelationService getRelationService() {
        return Mappers.getService(IRelationService.class);
    }
}
