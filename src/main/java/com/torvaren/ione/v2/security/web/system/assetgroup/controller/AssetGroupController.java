/*
 * Serves asset-group management: creating, updating, deleting and listing group CIs of the TYPE
 * constant, linking groups to assets, users and roles through relation records, and generating one
 * group per attribute value in bulk. The read paths scope results to the session user and then
 * enrich each returned CI through the addPermission overloads, using the user-grant relations
 * fetched by getRelationByUser or a group's own relation lists. Write paths that change a group's
 * filter or its user relations then call IAssetGroupService so that memberships follow the change.
 * Bulk creation picks its source of values from the attribute, builds every group with the same
 * builder settings, then creates, syncs and grants in chunks.
 */
package com.torvaren.ione.v2.security.web.system.assetgroup.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.ILookupService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Lookup;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.CiAttrUtils;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.pojo.WhereClause;
import com.torvaren.ione.v2.security.api.IAssetGroupService;
import com.torvaren.ione.v2.security.web.system.assetgroup.pojo.UserPermission;
import com.torvaren.ione.v2.security.web.system.base.BaseCiController;
import com.torvaren.ione.v2.security.web.util.AssetGroupBuilder;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资产组管理相关的接口
 */
@Audit(module = "资产组")
public class AssetGroupController extends BaseCiController {

  private static final Logger LOGGER = LoggerFactory.getLogger(AssetGroupController.class);
  /**
   * CI type under which every asset group is read, written and synchronised in this controller.
   */
  private static final String TYPE = "59acb7cf-49c8-4ecd-9f29-75599df179fc";

  /**
   * Key under which addPermission stores the id of the matching grant relation on each returned
   * CI.
   */
  private static final String RELATION_ID = "RelationId";

  /**
   * 一键创建资产组
   *
   * @param assetTypeId 资产类型
   * @param displayName 资产类型的显示名称
   * @param attribute 过滤属性
   * @return {@link Integer}
   */
  @Audit(name = "一键创建资产组", type = AuditType.CREATE)
  public Integer batchCreate(String assetTypeId, String displayName, Ci attribute) {
    // All three inputs are checked before any service lookup, so a bad request fails without
    // querying groups.
    Preconditions.checkNotNull(attribute, "{attribute} can't be null !");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(displayName), "{displayName} can't be empty !");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(assetTypeId), "{assetTypeId} can't be empty !");

    // The attribute's data type decides the source of values: referenced CIs for REFERENCE, lookup
    // entries for anything else.
    String dataType = CiAttrUtils.dataType(attribute);
    Ci user = getCurrentUser();

    ICiService ciService = Mappers.getService(ICiService.class);
    // Names of the groups that super.list returns with an empty criteria, used by both batch paths
    // to skip groups that already exist.
    List<String> groupNames = assetGroupList();

    // Only the exact string REFERENCE takes this branch; a null data type falls through to the
    // lookup branch.
    if ("REFERENCE".equals(dataType)) {
      String reference = CiAttrUtils.reference(attribute);
      CiComplexCriteria criteria = new CiComplexCriteria();
      criteria.addAttributes("id", "display_name");
      // This is the same CI type that userList reads. For it, the association joins assets of
      // assetTypeId on this attribute, and the not-null test with group-by keeps only referenced
      // CIs that some asset actually points to, each once.
      if ("fa09796e-762d-4240-be51-a7e1ba3d23b7".equals(reference)) {
        criteria.setAssociation("O:" + assetTypeId + ":" + attribute.getName() + "(a)");
        criteria.andNotNull("a.id");
        criteria.groupBy("id");
      }
      // Only id and display_name are requested, which is all batchCreateWithReference reads from
      // each CI.
      List<Ci> cis = ciService.list(reference, criteria);
      // batch create asset group
      return batchCreateWithReference(assetTypeId, displayName, attribute, cis, user, groupNames);
    }

    ILookupService lookupService = Mappers.getService(ILookupService.class);
    // Lookup entries are loaded by the attribute's reference type, and each entry's name becomes
    // the filter value of one group.
    List<Lookup> lookups = lookupService.queryList(CiAttrUtils.referenceType(attribute));

    return batchCreateWithLookUp(assetTypeId, displayName, attribute, lookups, user, groupNames);

  }

  /**
   * 建立资产组用户关系
   *
   * @param relation 关系
   * @return {@link String}
   */
  public String createUserGroupRelation(Relation relation) {

    Preconditions.checkNotNull(relation, "{relation} can't be null !");
    IRelationService relationService = Mappers.getService(IRelationService.class);
    // The relation is created first, so the user sync below already sees the new relation.
    String result = relationService.create(relation);
    ICiService ciService = Mappers.getService(ICiService.class);
    // Syncing only happens when the relation's source resolves to a group of TYPE; for any other
    // source the relation is still created and its result returned.
    Ci assetGroup = ciService.getById(TYPE, relation.getSource());
    if (assetGroup != null) {
      IAssetGroupService assetGroupService = Mappers.getService(IAssetGroupService.class);
      assetGroupService.syncUserForUpdate(assetGroup);
    }
    return result;
  }

  /**
   * 更新Relation
   *
   * @param relation 关系
   * @return {@link Integer}
   */
  public Integer updateUserGroupRelation(Relation relation) {
    // check
    Preconditions.checkNotNull(relation, "{relation} can't be null !");
    // The source is required here because it is the group id used for the sync lookup below.
    Preconditions.checkNotNull(relation.getSource(), "{source} can't be null !");

    IRelationService relationService = Mappers.getService(IRelationService.class);
    Integer result = relationService.update(relation);
    ICiService ciService = Mappers.getService(ICiService.class);
    Ci assetGroup = ciService.getById(TYPE, relation.getSource());
    if (assetGroup != null) {
      IAssetGroupService assetGroupService = Mappers.getService(IAssetGroupService.class);
      assetGroupService.syncUserForUpdate(assetGroup);
    }

    return result;
  }

  /**
   * 删除资产组用户
   *
   * @param source 资产组ID
   * @param id 关系ID
   * @return {@link Integer}
   */
  public Integer deleteRelationAssetUserGroup(String source, String id) {
    // check
    Preconditions.checkNotNull(id, "{id} can't be null !");

    IRelationService relationService = Mappers.getService(IRelationService.class);
    // The relation is built from the group id and the passed relation id with the same type that
    // getRoleRelationByGroup queries, then deleted before the group's users are resynced.
    Relation relation = Relations.build("7a9a1457-6604-4e31-9766-1492b3e0d6f3", source, id);
    Integer result = relationService.delete(relation);
    ICiService ciService = Mappers.getService(ICiService.class);
    Ci assetGroup = ciService.getById(TYPE, source);
    if (assetGroup != null) {
      IAssetGroupService assetGroupService = Mappers.getService(IAssetGroupService.class);
      assetGroupService.syncUserForUpdate(assetGroup);
    }

    return result;
  }

  @Override
  @Audit(name = "创建", type = AuditType.CREATE)
  public String create(Ci group) {
    Preconditions.checkNotNull(group, "{group} can't be null !");
    // A group without a type is rejected before the domain and creator are stamped.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(group.getType()), "{group.type can't be empty}");

    Ci user = getCurrentUser();
    // Domain and creator always come from the current user, overriding whatever the caller sent in
    // those fields.
    group.setDomain(user.getDomain());
    group.setCreateUser(user.getId());
    return super.create(group);
  }

  @Override
  @Audit(name = "更新", type = AuditType.UPDATE)
  public String update(Ci group) {
    Preconditions.checkNotNull(group, "{group} can't be null !");

    // Without a filter the update is a plain CI update and no asset sync runs.
    Object filter = group.get("filter");
    if (filter == null) {
      return super.update(group);
    }
    String ciType = group.getString("ci_type");

    Preconditions.checkArgument(!Strings.isNullOrEmpty(ciType), "{ciType} can't be empty !");
    try {
      // Parsing only validates the JSON against CiComplexCriteria; the parsed result is dropped
      // and the raw string is what gets stored and synced.
      JSON.parseObject(filter.toString(), CiComplexCriteria.class); // check filter correct
    } catch (Exception e) {
      throw handle(LOGGER, "{filter} 格式不正确！", e);
    }


    // The group is saved before syncing, so a sync failure happens after the update already took
    // effect.
    String id = super.update(group);
    String userId = Sessions.getCurrentUserId();
    IAssetGroupService service = Mappers.getService(IAssetGroupService.class);
      service.syncAssetForUpdate(group.getId(), ciType, filter.toString(), userId);
    return id;
  }

  @Override
  @Audit(name = "删除", type = AuditType.DELETE)
  public Integer deleteById(String id) {
    Preconditions.checkNotNull(id, "{id} can't be null !");
    // delete relations
    Relation relation = Relations.build("4798cc2e-3a1e-4f8a-910d-c31901e2e288", id, null);
    IRelationService service = Mappers.getService(IRelationService.class);
    service.delete(relation);

    relation.setType("504fc43a-b6c4-4e4f-98be-bdac09d450a1");
    service.delete(relation);

    // delete self
    ICiService ciService = Mappers.getService(ICiService.class);
    return ciService.deleteById(id);
  }

  @Override
  @Audit(name = "删除", type = AuditType.DELETE)
  public Integer deleteByIds(List<String> ids) {
    Preconditions.checkNotNull(ids, "{ids} can't be null !");
    int count = 0;
    for (String id : ids) {
      // Each id goes through deleteById, so every group's relations are removed too; the total
      // adds up the per-id delete counts, e.g. ids [a, b] returning 1 and 0 give 1.
      count += deleteById(id);
    }

    return count;
  }

  /**
   * 根据ID获取实体信息
   *
   * @param id 实体ID
   * @return {@link Ci}
   */
  public Ci getById(String id) {
    Preconditions.checkNotNull(id, "{id} can't be null !");
    String userId = Sessions.getCurrentUserId();
    Ci group = super.getById(TYPE, id);
    // The session user's grant relations are keyed by group id, so the group gains permission and
    // RelationId only if that user holds a grant on it.
    return addPermission(group, getRelationByUser(userId));
  }

  /**
   * 根据ID获取CI数据
   *
   * @param ids CI数据ID
   * @return {@link List<Ci>}
   */
  public List<Ci> getByIds(List<String> ids) {
    Preconditions.checkNotNull(ids, "{ids} can't be null !");
    String userId = Sessions.getCurrentUserId();
    List<Ci> groups = super.getByIds(TYPE, ids);
    return addPermission(groups, getRelationByUser(userId));
  }

  /**
   * 获取当前用户创建的资产组
   *
   * @param criteria 请求参数
   * @return {@link List<Ci>}
   */
  public List<Ci> list(CiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
    String userId = Sessions.getCurrentUserId();
    // The caller's criteria object is mutated in place: results are narrowed to groups the session
    // user created and to group types S or D.
    criteria.andEq("create_user", userId);
    criteria.andIn("group_type", Lists.newArrayList("S", "D"));
    List<Ci> groups = super.list(TYPE, criteria);

    return addPermission(groups, getRelationByUser(userId));

  }

  /**
   * 分页查询
   *
   * @param criteria 查询条件
   * @return {@link Page<Ci>}
   */
  public Page<Ci> page(PageCiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
    String userId = Sessions.getCurrentUserId();
    criteria.andEq("create_user", userId);
    criteria.andIn("group_type", Lists.newArrayList("S", "D"));
    Page<Ci> page = super.page(TYPE, criteria);

    // Permissions are added to the page's data list in place and the same page object is returned.
    return addPermission(page, getRelationByUser(userId));
  }

  /**
   * 根据Relation 关联关系 获取CI列表
   *
   * @param relationType relation type
   * @param whereClause  查询条件
   * @param contain      是否包含关系两端
   * @return 资产组信息
   */
  public List<Ci> listByRelation(String relationType, WhereClause whereClause, Boolean contain) {
    IRelationService relationService = Mappers.getService(IRelationService.class);
    List<Relation> relations = relationService.queryList(relationType, whereClause);
    List<String> ids = Lists.newArrayList();
    relations.forEach(it -> {
      ids.add(it.getSource());
      ids.add(it.getDestination());
    });
    // Adding a placeholder id keeps the list non-empty even when no relation matches, so both the
    // in and not-in conditions always get at least one value.
    ids.add("0");
    CiComplexCriteria criteria = new CiComplexCriteria();
    // With contain true the result is groups that appear at either end of a matching relation;
    // with false, groups that appear at neither end.
    if (contain) {
      criteria.andIn("id", ids);
    } else {
      criteria.andNotIn("id", ids);
    }
    criteria.andIn("group_type", Lists.newArrayList("S", "D"));
    return super.list(TYPE, criteria);
  }

  /**
   * 获取用户列表
   *
   * @param groupId 资产组Id
   * @return {@link List<Ci>}
   */
  public List<Ci> userList(String groupId) {
    Preconditions.checkNotNull(groupId, "{groupId} can't be null !");
    List<Relation> relations = getUserRelationByGroup(groupId);
    // 转map
    Map<String, Relation> relationMap = Maps.uniqueIndex(relations, Relation::getDestination);
    List<String> userIds = Lists.transform(relations, Relation::getDestination);
    CiComplexCriteria criteria = new CiComplexCriteria();
    criteria.andIn("id", userIds);
    List<Ci> users = super.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
    // 加入本人标记
    addIsMyself(users);
    return addPermission(users, relationMap);
  }

  /**
   * 角色列表
   *
   * @param groupId 资产组Id
   * @return {@link List<Ci>}
   */
  public List<Ci> roleList(String groupId) {
    Preconditions.checkNotNull(groupId, "{groupId} can't be null !");
    List<Relation> relations = getRoleRelationByGroup(groupId);
    // Unlike userList, an empty relation list returns early with an empty list instead of querying
    // with an empty id set.
    if (relations.isEmpty()) {
      return Lists.newArrayList();
    }
    Map<String, Relation> relationMap = Maps.uniqueIndex(relations, Relation::getDestination);
    List<String> roleIds = Lists.transform(relations, Relation::getDestination);
    CiComplexCriteria criteria = new CiComplexCriteria();
    criteria.andIn("id", roleIds);
    List<Ci> roles = super.list("af31b929-529f-4d60-a473-9b70e3e54c09", criteria);
    return addPermission(roles, relationMap);
  }

  /**
   * 更新过滤条件
   *
   * @param id     资产组ID
   * @param filter 过滤条件
   * @return {@link String}
   */
  @Audit(name = "修改条件", type = AuditType.OTHER)
  public String updateFilter(String id, String filter) {
    Preconditions.checkNotNull(id, "{id} can't be null !");
    Preconditions.checkNotNull(filter, "{filter} can't be null !");
    Ci group = new Ci();
    group.setId(id);
    group.setType(TYPE);
    group.put("filter", filter);
    // The partial CI carries only id, type and filter, so only the filter is sent in this update.
    super.update(group);
    // 同步资产组
    ICiService ciService = Mappers.getService(ICiService.class);
    // The group is re-read after the update to get its stored ci_type, which the caller does not
    // pass in; a missing group would make the next read fail.
    Ci oldGroup = ciService.getById(TYPE, id);
    IAssetGroupService service = Mappers.getService(IAssetGroupService.class);
    String userId = Sessions.getCurrentUserId();
    String ciType = oldGroup.getString("ci_type");
    service.syncAssetForUpdate(id, ciType, filter, userId);
    return id;
  }

  /**
   * 添加资产
   *
   * @param id     资产组ID
   * @param assets 资产信息
   * @return {@link Integer}
   */
  @Audit(name = "添加资产", type = AuditType.OTHER)
  public Integer addAssets(String id, List<String> assets) {
    Preconditions.checkNotNull(id, "{id} can't be null !");
    Preconditions.checkNotNull(assets, "{assets} can't be null !");
    IAssetGroupService service = Mappers.getService(IAssetGroupService.class);
    return service.addAssets(id, assets);
  }

  /**
   * 添加满足条件的资产
   *
   * @param id       资产组ID
   * @param ciType   资产类型
   * @param criteria 过滤条件
   * @return {@link Integer}
   */
  @Audit(name = "添加资产", type = AuditType.OTHER)
  public Integer addAssetsByQuery(String id, String ciType, CiComplexCriteria criteria) {
    Preconditions.checkNotNull(id, "{id} can't be null !");
    Preconditions.checkNotNull(ciType, "{ciType} can't be null !");
    Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
    // Assets are selected through DomainAssetController's list with the caller's type and
    // criteria, and only their ids are used.
    List<Ci> cis = new DomainAssetController().list(ciType, criteria);
    // When nothing matches, no relation call is made and zero is returned.
    if (cis == null || cis.isEmpty()) return 0;
    // Lists.transform returns a lazy view, so the ids are copied into a real list before being
    // handed on.
    List<String> assets = Lists.newArrayList(Lists.transform(cis, Ci::getId));
    return addRelationsIfNotExist("4798cc2e-3a1e-4f8a-910d-c31901e2e288", id, assets);

  }

  /**
   * 删除资产
   *
   * @param id     资产组ID
   * @param assets 资产ID
   * @return {@link Integer}
   */
  @Audit(name = "删除资产", type = AuditType.OTHER)
  public Integer delAssets(String id, List<String> assets) {
    Preconditions.checkNotNull(id, "{id} can't be null !");
    Preconditions.checkNotNull(assets, "{assets} can't be null !");
    // One relation of the asset type per asset id, with the group as source, all removed in one
    // batch delete whose result is returned.
    List<Relation> relations = Lists.newArrayListWithCapacity(assets.size());
    assets.forEach(it -> {
      relations.add(new Relation("4798cc2e-3a1e-4f8a-910d-c31901e2e288", id, it));
    });
    IRelationService service = Mappers.getService(IRelationService.class);
    return service.batchDelete(relations);
  }

  /**
   * 授权用户
   *
   * @param id              资产组ID
   * @param userPermissions 用户权限
   * @return {@link Integer}
   */
  @Audit(name = "授权用户", type = AuditType.OTHER)
  public Integer setUsers(String id, List<UserPermission> userPermissions) {
    Preconditions.checkNotNull(id, "{id} can't be null !");
    Preconditions.checkNotNull(userPermissions, "{userPermissions} can't be null !");
    List<Relation> relations = Lists.newArrayListWithCapacity(userPermissions.size());
    for (UserPermission userPermission : userPermissions) {
      // Only destination, permission and grant type are set on each relation; the group id is
      // supplied to resetRelations separately.
      Relation relation = new Relation();
      relation.setDestination(userPermission.getUser());
      relation.put("permission", userPermission.getPermission());
      relation.put("grant_type", "fa09796e-762d-4240-be51-a7e1ba3d23b7");
      relations.add(relation);
    }


    // The whole user list is passed at once, with the user-grant relation type and the group id,
    // to resetRelations from the base controller.
    return resetRelations("504fc43a-b6c4-4e4f-98be-bdac09d450a1", id, relations);
  }

  private void addIsMyself(List<Ci> users) {
    String current = Sessions.getCurrentUserId();
    users.forEach(it -> {
      // True only for the row whose id equals the session user's id; every other user row gets
      // false.
      it.put("IsMyself", it.getId().equals(current));
    });
  }

  private Page<Ci> addPermission(Page<Ci> page, Map<String, Relation> relationMap) {
    addPermission(page.getData(), relationMap);
    return page;
  }

  private List<Ci> addPermission(List<Ci> cis, Map<String, Relation> relationMap) {
    // Each CI is enriched in place and the same list is returned, so callers get the list they
    // passed in.
    cis.forEach(it -> addPermission(it, relationMap));
    return cis;
  }

  private Ci addPermission(Ci ci, Map<String, Relation> relationMap) {
    // The map key must be the CI's id: group ids for the getRelationByUser map, user or role ids
    // for the maps built in userList and roleList.
    Relation relation = relationMap.get(ci.getId());
    if (relation != null) {
      ci.put("permission", relation.get("permission"));
      ci.put(RELATION_ID, relation.getId());
    }
    return ci;
  }

  private Map<String, Relation> getRelationByUser(String userId) {
    Relation relation = new Relation();
    relation.setType("504fc43a-b6c4-4e4f-98be-bdac09d450a1");
    relation.put("grant_type", "fa09796e-762d-4240-be51-a7e1ba3d23b7");
    relation.setDestination(userId);
    try {
      IRelationService service = Mappers.getService(IRelationService.class);
      List<Relation> relations = service.queryList(relation);
      // Relations are keyed by source group id, so a duplicate grant for the same user and group
      // makes uniqueIndex throw, which the catch turns into the handled error.
      return Maps.uniqueIndex(relations, Relation::getSource);
    } catch (Exception e) {
      throw handle(LOGGER, "根据用户获取资产组用户关系失败！", e);
    }
  }

  private Map<String, Relation> getRelationByGroup(String groupId) {
    Relation relation = new Relation();
    relation.setType("504fc43a-b6c4-4e4f-98be-bdac09d450a1");
    relation.put("grant_type", "fa09796e-762d-4240-be51-a7e1ba3d23b7");
    relation.setSource(groupId);
    try {
      IRelationService service = Mappers.getService(IRelationService.class);
      List<Relation> relations = service.queryList(relation);
      // Same query as getRelationByUser but filtered on the group as source and keyed by
      // destination, one entry per granted user.
      return Maps.uniqueIndex(relations, Relation::getDestination);
    } catch (Exception e) {
      throw handle(LOGGER, "根据资产组获取资产组用户关系失败！", e);
    }
  }

  private List<Relation> getUserRelationByGroup(String groupId) {
    Relation relation = new Relation();
    relation.setType("504fc43a-b6c4-4e4f-98be-bdac09d450a1");
    relation.put("grant_type", "fa09796e-762d-4240-be51-a7e1ba3d23b7");
    relation.setSource(groupId);
    try {
      IRelationService service = Mappers.getService(IRelationService.class);
      // Returns the raw list rather than a map, so duplicate destinations are kept here and only
      // fail later if a caller indexes them.
      return service.queryList(relation);
    } catch (Exception e) {
      throw handle(LOGGER, "根据资产组获取资产组用户关系失败！", e);
    }
  }

  private List<Relation> getRoleRelationByGroup(String groupId) {
    Relation relation = new Relation();
    relation.setType("7a9a1457-6604-4e31-9766-1492b3e0d6f3");
    relation.put("grant_type", "af31b929-529f-4d60-a473-9b70e3e54c09");
    relation.setSource(groupId);
    try {
      IRelationService service = Mappers.getService(IRelationService.class);
      // Role grants use a different relation type and grant type from user grants, so the two
      // lists never mix.
      return service.queryList(relation);
    } catch (Exception e) {
      throw handle(LOGGER, "根据资产组获取资产组角色关系失败！", e);
    }
  }

  private void batchCreateRelation(List<String> ids, Ci user) {
    // No relations are written when a chunk produced no ids.
    if (ids.size() == 0) {
      return;
    }
    String userId = user.getId();
    List<Relation> relations = Lists.newArrayListWithExpectedSize(ids.size());
    for (String id : ids) {
      // Every newly created group gets a W permission grant to the creating user, who is also
      // stamped as modifier on the relation.
      Relation relation = Relations.build("504fc43a-b6c4-4e4f-98be-bdac09d450a1", id, userId);
      // 设置修改人
      relation.setModifyUser(userId);
      relation.put("permission", "W");
      relation.put("grant_type", "fa09796e-762d-4240-be51-a7e1ba3d23b7");
      relations.add(relation);
    }
    IRelationService service = Mappers.getService(IRelationService.class);
    service.batchCreate(relations);
  }


  private List<String> assetGroupList() {
    // Maps every group returned by an empty criteria to its display name, for the duplicate check
    // in both batch paths.
    List<Ci> assetGroupList = super.list(TYPE, new CiComplexCriteria());
    return Lists.newArrayList(Lists.transform(assetGroupList, Ci::getDisplayName));
  }

  private Integer batchCreateWithLookUp(String assetTypeId, String displayName, Ci attribute,
      List<Lookup> lookups, Ci user, List<String> groupNames) {
    String attrDisplayName = attribute.getDisplayName();
    String attrName = attribute.getName();
    List<Ci> assetGroups = Lists.newArrayListWithCapacity(lookups.size());
    // One builder carries domain, group type D, complex filter type and modifier for every group
    // in the loop; name, description, filter and type are set again before each build.
    AssetGroupBuilder builder = new AssetGroupBuilder()
        .domain(user.getDomain())
        .groupType("D")
        .filterType("complex")
        .modifyUser(user.getId())
        ;
    for (Lookup lookup : lookups) {
      String assetGroupName = lookup.getDisplayName();
      // With displayName Server, attribute display name OS and lookup value Linux, the name is
      // Server-OS(Linux).
      String name = displayName + "-" + attrDisplayName + "(" + assetGroupName + ")";
      // Names are checked only against groups loaded before this call; two lookup entries with the
      // same display name both produce the same name and are not skipped.
      if (groupNames.contains(name)) { // 重复创建 忽略
        continue;
      }
      // The description repeats the same parts in a different order, e.g. OS, then Linux, then
      // Server.
      String description = attrDisplayName + "为" + assetGroupName + "的所有" + displayName;
      Ci ci = buildAssetGroup(name, description, attrName, lookup.getName(), assetTypeId, builder);
      ci.setCreateUser(user.getId());
      assetGroups.add(ci);
    }

    return batchCreateAssetGroup(assetGroups, user);
  }

  private Integer batchCreateWithReference(String assetTypeId, String displayName, Ci attribute,
      List<Ci> cis, Ci user, List<String> groupNames) {
    String attrDisplayName = attribute.getDisplayName();
    String attrName = attribute.getName();
    List<Ci> assetGroups = Lists.newArrayListWithCapacity(cis.size());
    AssetGroupBuilder builder = new AssetGroupBuilder()
        .domain(user.getDomain())
        .groupType("D")
        .filterType("complex")
        .modifyUser(user.getId())
        ;
    for (Ci reference : cis) {
      String assetGroupName = reference.getDisplayName();
      String name = displayName + "-" + attrDisplayName + "(" + assetGroupName + ")";
      if (groupNames.contains(name)) { // 重复创建 忽略
        continue;
      }
      String description = attrDisplayName + "为" + assetGroupName + "的所有" + displayName;
      // The filter value is the referenced CI's id, whereas the lookup path filters on the lookup
      // entry's name.
      Ci ci = buildAssetGroup(name, description, attrName, reference.getId(), assetTypeId, builder);
      ci.setCreateUser(user.getId());
      assetGroups.add(ci);
    }

    return batchCreateAssetGroup(assetGroups, user);
  }


  private Ci buildAssetGroup(
      String name,
      String description,
      String attrName,
      Object filterKey,
      String assetTypeId,
      AssetGroupBuilder builder
  ) {
    // 1. build filter criteria
    CiComplexCriteria criteria = new CiComplexCriteria();
    // A one-condition criteria, attribute equals value, serialised to JSON with fastjson and
    // stored as the group's filter string.
    criteria.andEq(attrName, filterKey);
    String filter = JSON.toJSONString(criteria);

    // 2. build asset group
    return builder.displayName(name)
        .description(description)
        .filter(filter)
        .ciType(assetTypeId)
        .build();

  }

  private Integer batchCreateAssetGroup(List<Ci> assetGroups, Ci user) {
    if (assetGroups.isEmpty()) {
      return 0;
    }
    ICiService ciService = Mappers.getService(ICiService.class);
    int size = assetGroups.size();
    // Up to 100 groups go through in one create call; larger sets are split into chunks of at most
    // 100, e.g. 250 becomes 100, 100 and 50.
    if (size <= 100) {
      List<String> ids = ciService.batchCreate(assetGroups);
      syncAsset(ids);
      batchCreateRelation(ids, user);
      return size;
    }
    // Lists.partition yields views, so each chunk is copied into its own list before being sent;
    // each chunk is created, synced and granted before the next one starts.
    for (List<Ci> subList : Lists.partition(assetGroups, 100)) {
      List<String> ids = ciService.batchCreate(new ArrayList<>(subList));
      syncAsset(ids);
      batchCreateRelation(ids, user);
    }
    return size;
  }

  private void syncAsset(List<String> ids) {
    // All groups are reloaded so the filter and ci_type are read as they were stored, then only
    // those whose id is in the passed list are synced.
    List<Ci> assetGroupList = super.list(TYPE, new CiComplexCriteria());
    IAssetGroupService service = Mappers.getService(IAssetGroupService.class);
    String userId = getCurrentUser().getId();
    assetGroupList.stream().filter(
        ci -> ids.contains(ci.getId())
    ).forEach(
        ci -> {
          String filter = ci.getString("filter");
          String ciType = ci.getString("ci_type");
          service.syncAssetForUpdate(ci.getId(), ciType, filter, userId);
        }
    );
  }

}
