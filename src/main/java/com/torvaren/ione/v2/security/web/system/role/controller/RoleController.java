/*
 * Serves role listing, paging, CRUD and relation changes, passing each call to one RoleService
 * instance and returning its results. pageNew turns a page of role CIs into RoleVo rows, filling
 * per-role user and function counts from two relation queries over the page's role ids.
 * relationRoleUser, createByKeys and deleteByKeys call syncUserForTask after their relation write
 * returns. Methods marked @Audit carry an audit name and type per operation.
 */
package com.torvaren.ione.v2.security.web.system.role.controller;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.api.IAssetGroupService;
import com.torvaren.ione.v2.security.web.system.role.services.RoleService;
import com.torvaren.ione.v2.security.web.system.role.vo.RoleVo;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.core.service.ServicesFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.util.CollectionUtils;

/**
 * 角色类
 * <p>
 * 角色增删改查:create | update |  deleteByIds  ,pageNew 
 * <p>
 * 角色关联类:relationRoleUser | relationRoleFunction 
 * <p>
 * ione基础关联关系增删:createByKeys，deleteByKeys
 *
 */
@Audit(module = "角色")
public class RoleController {

    /**
     * Each controller creates its own RoleService, which holds only a static constant, so no
     * per-call state is shared through it.
     */
    private RoleService roleService = new RoleService();

    public List<Ci> list(CiComplexCriteria criteria) {
        return roleService.list(criteria);
    }

    public Page<Ci> page(PageCiComplexCriteria criteria) {
        return roleService.page(criteria);
    }

    public Page<RoleVo> pageNew(PageCiComplexCriteria criteria) {
        // Paging fields are copied from the Ci page by matching bean property names. The setData
        // call after the copy replaces whatever data list the copy carried over with the RoleVo
        // rows.
        Page<Ci> page = roleService.page(criteria);
        Page<RoleVo> rolePageData = new Page<>();
        BeanUtils.copyProperties(page, rolePageData);

        rolePageData.setData(assemblePageData(page.getData()));

        return rolePageData;
    }

    /**
     * 组装数据
     */
    private List<RoleVo> assemblePageData(List<Ci> pageData) {
        // An empty or null page returns an empty list and skips both relation queries.
        List<RoleVo> roleData = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(pageData)) {
            List<String> roleIds = Lists.newArrayList();
            roleIds.addAll(pageData.stream().map(Ci::getId).collect(Collectors.toList()));
            // One query per relation type covers the whole page, instead of one lookup per row.
            // The first type is the one relationRoleUser writes and the second the one
            // relationRoleFunction writes.
            Map<String, Integer> userAmountOfRoleMap = getFunUserAmountOfRole("62278b70-4b7d-4d30-88c1-ff818bea6919", roleIds);
            Map<String, Integer> funcAmountOfRoleMap = getFunUserAmountOfRole("7fb3cf41-81a7-4efe-9205-6afde0044198", roleIds);
            for (Ci ci : pageData) {
                String roleId = ci.getId();
                RoleVo role = new RoleVo();
                role.setId(roleId);
                role.setDisplayName(ci.getDisplayName());
                role.setMemo((String) ci.get("memo"));
                List<String> roleType = Lists.newArrayList();
                // A missing role_type becomes an empty list rather than null, and a present value
                // is cast unchecked to List<String>.
                if (null != ci.get("role_type")) {
                    roleType = (List<String>) ci.get("role_type");
                }
                role.setRoleType(roleType);

                // A role with no relations of this type is absent from the map, so the setter is
                // skipped and RoleVo keeps its own default.
                Integer userAmount = userAmountOfRoleMap.get(roleId);
                if (null != userAmount) {
                    role.setAssociatedUserAmount(userAmount);
                }

                Integer funAmount = funcAmountOfRoleMap.get(roleId);
                if (null != funAmount) {
                    role.setFunPermissionAmount(funAmount);
                }

                roleData.add(role);
            }
        }
        return roleData;
    }

    /**
     * 获取某角色下的关联的用户数量/某角色下的功能数量
     */
    private Map<String, Integer> getFunUserAmountOfRole(String relationType, List<String> roleIds) {
        AndWhereClause whereClause = new AndWhereClause();
        // Filters on source being one of the page's role ids and on the relation type. The type is
        // also passed to queryList.
        whereClause.addSimple("source", "in", roleIds);
        whereClause.addSimple("type", "eq", relationType);
        IRelationService relationService = ServicesFactory.getService(IRelationService.class);
        List<Relation> relations = relationService.queryList(relationType, whereClause);
        Map<String, Integer> amountOfRoleMap = Maps.newConcurrentMap();
        // Counts relations per source id. For example, sources r1, r1, r2 give {r1=2, r2=1}, and
        // duplicate relations are each counted.
        for (Relation rel : relations) {
            String roleId = rel.getSource();
            int amount = 1;
            if (amountOfRoleMap.containsKey(roleId)) {
                amount = amountOfRoleMap.get(roleId) + 1;
            }
            amountOfRoleMap.put(roleId, amount);
        }
        return amountOfRoleMap;
    }

    public List<Ci> getByIds(List<String> ids) {
        return roleService.getByIds(ids);
    }

    @Audit(name = "创建", type = AuditType.CREATE)
    public String create(Ci attributes) {
        return roleService.create(attributes);
    }

    @Audit(name = "更新", type = AuditType.UPDATE)
    public String update(Ci attributes) {
        return roleService.update(attributes);
    }

    @Audit(name = "批量更新", type = AuditType.UPDATE)
    public int batchUpdate(List<Ci> rows) {
        return roleService.batchUpdate(rows);
    }

    @Audit(name = "删除", type = AuditType.DELETE)
    public int deleteByIds(List<String> ids) {
        return roleService.deleteByIds(ids);
    }

    @Audit(name = "配置用户", type = AuditType.OTHER)
    public Integer relationRoleUser(String source, List<String> destinations) {
        // The role's users are replaced first. The sync runs only if that write returns without
        // throwing, so a failed write triggers no sync.
        Integer size = roleService.relationRoleUser(source, destinations);
        // 同步用户 到调度
        IAssetGroupService assetGroupService = Mappers.getService(IAssetGroupService.class);
        assetGroupService.syncUserForTask();
        return size;
    }

    @Audit(name = "配置功能", type = AuditType.OTHER)
    public int relationRoleFunction(String source, List<String> destinations, String category) {
        return roleService.relationRoleFunction(source, destinations, category);
    }

    /**
     * 增加自定义关联关系
     */
    public Integer createByKeys(String relationType, List<String> sources, List<String> destinations) {
        // The sync follows every custom relation change, whatever relation type was passed.
        Integer size = roleService.createByKeys(relationType, sources, destinations);
        // 同步用户 到调度
        IAssetGroupService assetGroupService = Mappers.getService(IAssetGroupService.class);
        assetGroupService.syncUserForTask();
        return size;
    }

    /**
     * 删除自定义关联关系
     */
    public Integer deleteByKeys(String relationType, List<String> sources, List<String> destinations) {
        Integer size = roleService.deleteByKeys(relationType, sources, destinations);
        // 同步用户 到调度
        IAssetGroupService assetGroupService = Mappers.getService(IAssetGroupService.class);
        assetGroupService.syncUserForTask();
        return size;
    }
}
