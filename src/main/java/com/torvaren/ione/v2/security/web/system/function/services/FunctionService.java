/*
 * Serves records of one CMDB function type to the web layer, listing, paging, creating, updating
 * and deleting them through ICiService obtained from ServicesFactory. Many queries pass through
 * addBlackListFilterCondition, which turns the license's blackList items into exclusion clauses on
 * id and url. Role-based listing gathers the functions and operation entries related to the given
 * roles, then getMenuList widens them to their ancestors within the set the current user may see
 * and queries again by id. The operate method reports, for each operation under a parent code,
 * whether the current roles hold it. The session and the Shiro subject supply the current user,
 * roles and domains.
 */
package com.torvaren.ione.v2.security.web.system.function.services;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.CiQueryFilter;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.pojo.RelationClause;
import com.torvaren.ione.v2.cmdb.api.util.JsonCopier;
import com.torvaren.ione.v2.pojo.AndWhereClause;
import com.torvaren.ione.v2.pojo.OrWhereClause;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.web.util.AclUtils;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.core.collect.CollectionUtils;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.license.ILicenseService;
import com.torvaren.itone.licensenew.pojo.LicenseItemPojo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class FunctionService {

  private static final String FUNCTION_TYPE = "function_type";
  /**
   * Value of function_type that getOperations and getRoleOperations match to select operation
   * entries rather than menu functions.
   */
  private static final Integer FUNCTION_OPERATION = 1;
  /**
   * 判断是否为分组字段
   */
  private static final String IS_GROUP = "is_group";

  public List<Ci> listByPermission(CiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
    // With no roles there is nothing to relate functions to, so the role query is skipped and an
    // empty list is returned.
    List<String> roles = AclUtils.filterRoles();

    if (roles.isEmpty()) {
      return Collections.emptyList();
    }
    return listByRole(roles, criteria);
  }

  public List<Ci> listByShiroPermitted(CiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "{criteria} can't be null !");

    // The user's user_type decides which functions getAllFunction leaves out before any permission
    // check.
    Ci user = Sessions.getCurrentUser();

    List<String> roles = AclUtils.filterRoles();

    ICiService ciService = ServicesFactory.getService(ICiService.class);
    // 1.取出当前用户可用的所有功能
    List<Ci> allFunctions = getAllFunction(ciService, user);

    // 2.过滤shiro权限
    List<String> ids = CollectionUtils.transformList(allFunctions, Ci::getId);
    // Adds an id-in clause to the caller's own criteria object, so the caller sees this condition
    // afterwards. Only ids whose Shiro permission check passes stay.
    criteria.andIn("id", filterPermitted(ids));

    // 3.根据条件过滤
    List<Ci> functions = ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);

    // 4.获取当前用户角色拥有的操作功能
    List<Ci> operators = getOperations(roles);

    // When both lists are empty, getMenuList is skipped; otherwise operations alone can still
    // yield their parent menus.
    if (functions.isEmpty() && operators.isEmpty()) {
      return Collections.emptyList();
    }

    return getMenuList(criteria, functions, operators, allFunctions);
  }

  /**
   * Removes entries outside allMap from the given list in place, then walks each remaining entry's
   * parent chain through allMap, appending ancestors not yet collected. Example: C with parent B,
   * B with parent A, A with no parent gives [C, B, A]. The walk stops at a parent id absent from
   * allMap or already in the list, so shared ancestors are added once.
   */
  private List<String> addParents(List<Ci> functions, Map<String, Ci> allMap) {
    // 先移除不属于Map中的对象
    functions.removeIf(it -> !allMap.containsKey(it.getId()));
    List<String> idList = CollectionUtils.transformList(functions, Ci::getId);
    for (Ci function : functions) {
      String id = function.getId();
      if (!allMap.containsKey(id)) {
        idList.remove(id);
        continue;
      }
      String parentId = function.getString("parent");
      while (parentId != null && !idList.contains(parentId)) {
        if (allMap.get(parentId) != null) {
          idList.add(parentId);
          parentId = allMap.get(parentId).getString("parent");
        } else {
          parentId = null;
        }
      }
    }
    return idList;
  }

  private List<Ci> getAllFunction(ICiService ciService, Ci user) {
    CiComplexCriteria criteria = new CiComplexCriteria();
    // Only id and parent are requested, which is all addParents and getMenuList need from this
    // list.
    criteria.addAttributes("id", "parent");
    criteria.getTransAttrs().clear();
    addBlackListFilterCondition(criteria);
    // 增加该类型用户的限制
    String userType = user.getString("user_type");
    // Function ids mapped to the user's user_type are excluded from what the user may see at all.
    List<String> limitFunctionIds = getLimitFunctions(ciService, userType);
    if (!limitFunctionIds.isEmpty()) {
      criteria.andNotIn("id", limitFunctionIds);
    }
    return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
  }

  private List<String> getLimitFunctions(ICiService ciService, String userType) {
    CiComplexCriteria criteria = new CiComplexCriteria();
    criteria.addAttributes("function");
    criteria.andEq("user_type", userType);
    // 功能对照表
    List<Ci> functions = ciService.list("5068939c-d40e-11e7-8edb-bf205a8dd2de", criteria);
    // Reads the function attribute of each mapping row; the result may hold duplicates, which
    // andNotIn tolerates.
    return functions.stream().map(it -> it.getString("function")).collect(Collectors.toList());
  }

  // 合并过滤中黑名单功能
  private void addBlackListFilterCondition(CiComplexCriteria criteria) {
    List<LicenseItemPojo> blackList = getLicenseItemsByKey();
    // A license without a blackList entry yields null from getLicenseItemsByKey, so both null and
    // empty mean no filtering.
    if (null == blackList || blackList.isEmpty()) {
      return;
    }
    // License item ids are matched against function ids directly and against function parents one
    // level down; deeper descendants are not collected here.
    List<String> black_ids = CollectionUtils.transformList(blackList, LicenseItemPojo::getId);
    // 1.获取以下类型的功能ID
    List<String> black_func_ids = Lists.newArrayList();
    // 1.1 直接黑名单的功能
    black_func_ids.addAll(getBlackFunctionIds(black_ids));
    // 1.2 黑名单功能的子功能
    black_func_ids.addAll(getBlackChildFunctionIds(black_ids));
    // 2.为空则不设置过滤条件
    if (black_func_ids.isEmpty()) {
      return;
    }

    // 先对ID进行过滤
    AndWhereClause and = new AndWhereClause();
    // All conditions are built in one AndWhereClause and attached at the end, so the caller's
    // criteria gains nothing when there are no blacklisted functions.
    and.andNotIn("id", black_func_ids);
    // 2.根据以上类型的功能ID获取对应的URL
    List<String> urls = getBlackFunctionUrls(black_func_ids);
    if (!urls.isEmpty()) {
      // The one URL removed here stays subject to filtering only when that particular license item
      // is itself blacklisted.
      if (!black_ids.contains("2cd5acdc-cea8-11e7-aa55-4f9058290bad")) {
        // 3.3 黑名单不含该项时，流程测试功能的URL不过滤
        urls.remove("#/v2.cmdb.meta.citype.wfprocesstest.list");
      }
      // 3.创建OrWhereClause根类，对过滤条件拼接
      OrWhereClause or = new OrWhereClause();
      // 4.对URLS进行过滤
      or.orNotIn("url", urls).orIsNull("url");
      and.add(or);
    }
    criteria.addWhereClauseForAnd(and);
  }

  private List<String> getBlackFunctionUrls(List<String> black_ids) {
    CiComplexCriteria criteria = new CiComplexCriteria();
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    criteria.andIn("id", black_ids);
    List<Ci> blackFunctions = ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    // Functions without a url key map to an empty string so they can be dropped by the next filter
    // along with blank urls.
    List<String> blackFunctionsUrls = blackFunctions.stream().map(it -> {
      if (!it.containsKey("url")) {
        return "";
      }
      return it.get("url").toString();
    }).collect(Collectors.toList());
    // Whitespace-only urls are dropped too, so only meaningful urls reach the NOT IN clause.
    return blackFunctionsUrls.stream().filter(it -> (!it.isEmpty() && !it.trim().isEmpty())).collect(Collectors.toList());
  }

  private List<String> getBlackFunctionIds(List<String> black_ids) {
    CiComplexCriteria criteria = new CiComplexCriteria();
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    criteria.andIn("id", black_ids);
    List<Ci> blackFunctions = ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    return blackFunctions.stream().map(Ci::getId).collect(Collectors.toList());
  }

  private List<String> getBlackChildFunctionIds(List<String> black_ids) {
    CiComplexCriteria criteria = new CiComplexCriteria();
    // Selects direct children whose parent is a blacklisted license item id.
    criteria.andIn("parent", black_ids);
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    List<Ci> blackFunctions = ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    return blackFunctions.stream().map(Ci::getId).collect(Collectors.toList());
  }

  /**
   * 获取许可中的黑名单项
   */
  private List<LicenseItemPojo> getLicenseItemsByKey() {
    String key = "blackList";
    ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
    List<Map<String, List<LicenseItemPojo>>> listItems = licenseService.getLicenseInfo();
    // Returns the first license map that has the blackList key; later maps are not consulted.
    for (Map<String, List<LicenseItemPojo>> item : listItems) {
      if (item.containsKey(key)) {
        return item.get(key);
      }
    }
    return null;
  }

  private List<Ci> getOperations(List<String> roles) {

    CiComplexCriteria criteria = new CiComplexCriteria();
    // Only operation entries related to one of the roles are returned, still subject to the
    // blacklist.
    criteria.andEq(FUNCTION_TYPE, FUNCTION_OPERATION);
    addBlackListFilterCondition(criteria);
    // 关联功能的角色
    criteria.relationOneof("7fb3cf41-81a7-4efe-9205-6afde0044198", roles);
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
  }

  public Page<Ci> page(PageCiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "criteria is null error");
    String ciType = "bd72067f-2cd0-4fb6-a9b9-e9a2656fb932";
    // Paging is restricted to the current user's domains before the blacklist condition is added.
    addDomainCondition(ciType, criteria);
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    addBlackListFilterCondition(criteria);
    return ciService.page(ciType, criteria);
  }

  public List<Ci> getByIds(List<String> ids) {
    Preconditions.checkNotNull(ids, "ids is null error");
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    CiComplexCriteria criteria = new CiComplexCriteria();
    criteria.andIn("id", ids);
    addDomainCondition("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    addBlackListFilterCondition(criteria);
    return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
  }

  public String create(Ci ci) {
    Object isGroup = ci.get(IS_GROUP);
    // is_group must be present because it decides below whether a default relation is created; the
    // value is cast to boolean.
    Preconditions.checkNotNull(isGroup, "分组字段不能为空");
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    String userId = Sessions.getCurrentUserId();
    ci.setModifyUser(userId);
    // New records are created with status A and the current user as modifier.
    ci.setStatus("A");
    String result = ciService.create(ci);
    // Only non-group functions get the default relation to the SuperUser role, using the id
    // returned by create.
    if (!(boolean) isGroup)
      createDefaultRelation(result, userId);
    return result;
  }

  public String update(Ci ci) {
    Preconditions.checkNotNull(ci, "attributes is null error");

    ICiService ciService = ServicesFactory.getService(ICiService.class);

    ci.setModifyUser(Sessions.getCurrentUserId());
    // The type is forced so updates always target the function type regardless of what the caller
    // set.
    ci.setType("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932");
    ciService.update(ci);
    return ci.getId();
  }

  public int batchUpdate(List<Ci> rows) {

    Preconditions.checkNotNull(rows, "rows is null error");

    String userId = Sessions.getCurrentUserId();

    for (Ci ci : rows) {
      // Sets modify_user through put on each row before the whole batch is sent in one call.
      ci.put("modify_user", userId);
    }

    ICiService ciService = ServicesFactory.getService(ICiService.class);
    return ciService.batchUpdate(rows);
  }

  public int deleteByIds(List<String> ids) {
    Preconditions.checkNotNull(ids, "ids is null error");
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    // Ids go straight to the service with no domain or blacklist condition.
    return ciService.deleteByIds(ids);
  }

  public List<Ci> listByRole(CiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "criteria is null error");
    // Applies only the blacklist condition; any role restriction must already be in the criteria.
    addBlackListFilterCondition(criteria);
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
  }

  public List<Ci> listByCustomRole(CiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "{criteria} can't be null !");

    // Expects the criteria's filter to carry a RelationClause as its first relation entry; its ids
    // are used as the role ids.
    List<String> roleIds = ((RelationClause) criteria.getFilter().getRelation().get(0)).getIds();

    return listByRole(roleIds, criteria);
  }

  private List<Ci> listByRole(List<String> roleIds, CiComplexCriteria criteria) {
    // Relates the caller's criteria to the given roles, changing that object for the query below
    // and for the copy in getMenuList.
    criteria.relationOneof("7fb3cf41-81a7-4efe-9205-6afde0044198", roleIds);

    ICiService ciService = ServicesFactory.getService(ICiService.class);
    List<Ci> functions = ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    List<Ci> operators = getOperations(roleIds);
    if (functions.isEmpty() && operators.isEmpty()) {
      return Collections.emptyList();
    }
    Ci user = Sessions.getCurrentUser();
    // All visible functions are loaded only when roles matched something, saving a query
    // otherwise.
    List<Ci> allFunctions = getAllFunction(ciService, user);
    return getMenuList(criteria, functions, operators, allFunctions);
  }

  private List<Ci> getMenuList(CiComplexCriteria criteria, List<Ci> functions, List<Ci> operators, List<Ci> allFunctions) {
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    // uniqueIndex throws on a duplicate id, so allFunctions must hold each id once.
    Map<String, Ci> allMap = Maps.uniqueIndex(allFunctions, Ci::getId);
    Set<String> set = new HashSet<>();
    if (!functions.isEmpty()) {
      set.addAll(addParents(functions, allMap));
    }

    if (!operators.isEmpty()) {
      set.addAll(addParents(operators, allMap));
      List<String> operatorIds = CollectionUtils.transformList(operators, Ci::getId);
      // Operations contribute only their ancestors: an operation O under menu M adds O and M, then
      // O is removed, leaving M. An id present in both lists is removed as well.
      set.removeAll(operatorIds);
    }
    if (set.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> ids = new ArrayList<>(set);
    // Works on a JSON copy so the caller's criteria keeps its filter; the copy's filter is
    // replaced by a single id-in clause over the collected ids.
    CiComplexCriteria newCriteria = new JsonCopier<CiComplexCriteria>(criteria).copy();
    CiQueryFilter filter = new CiQueryFilter();
    filter.addSimpleClauseForAnd("id", "in", ids);
    newCriteria.setFilter(filter);
    return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", newCriteria);
  }

  public List<Ci> listAll(CiComplexCriteria criteria) {
    Preconditions.checkNotNull(criteria, "criteria is null error");
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    addBlackListFilterCondition(criteria);
    return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
  }

  public List<Ci> listOperateByRole() {
    List<String> roleIds = AclUtils.filterRoles();
    // Returns every function related to the current roles, without a function_type condition; no
    // roles yields an empty list.
    if (roleIds != null && roleIds.size() > 0) {
      CiComplexCriteria criteria = new CiComplexCriteria();
      criteria.relationOneof("7fb3cf41-81a7-4efe-9205-6afde0044198", roleIds);
      addBlackListFilterCondition(criteria);
      ICiService ciService = ServicesFactory.getService(ICiService.class);
      return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    } else {
      return Lists.newArrayList();
    }
  }

  public Map<String, Boolean> operate(String code) {

    // A concurrent map rejects null keys, so an operation without a code throws
    // NullPointerException at put.
    Map<String, Boolean> result = Maps.newConcurrentMap();

    // 1.操作功能的ID,CODE取出

    List<Ci> operations = getOperations(code);
    // Operation ids are collected first so the role check below can be limited to them.
    List<String> operationIds = Lists.newArrayList();
    for (Ci operation : operations) {
      operationIds.add(operation.getId());
    }
    // 无对应操作直接返回
    if (operationIds.size() == 0) {
      return Maps.newConcurrentMap();
    }
    // 2.用户对应操作的CODE取出
    List<String> roleCodes = getRoleOperations(operationIds);
    for (Ci ci : operations) {
      // 操作功能的CODE
      String operationCode = ci.getString("code");
      // 判读用户是否对应操作的CODE
      boolean value = roleCodes.contains(operationCode);
      // A code repeated across operations keeps the value of the last one put.
      result.put(operationCode, value);
    }

    return result;
  }

  /**
   * 增加所属单位限制
   */
  private void addDomainCondition(String ciTypeId, CiComplexCriteria criteria) {

    List<String> domainIds = Sessions.getCurrentUserDomains();
    // For this one type id the domain list is matched against the record id; for any other type,
    // against its domain attribute.
    String filterName = "ad2e4441-afce-4b69-abda-5c9c0e69c6a5".equals(ciTypeId) ? "id" : "domain";

    criteria.andIn(filterName, domainIds);
  }

  /**
   * 获取超级用户角色
   */
  private Ci getSuperUser() {
    CiComplexCriteria criteria = new CiComplexCriteria();
    criteria.andEq("name", "SuperUser");
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    List<Ci> roles = ciService.list("af31b929-529f-4d60-a473-9b70e3e54c09", criteria);
    // Returns the first role named SuperUser, or an empty Ci when none exists, so
    // createDefaultRelation then uses that Ci's id.
    if (roles != null && roles.size() > 0) {
      return roles.get(0);
    } else {
      return new Ci();
    }
  }

  /**
   * 当前用户对应操作的CODE集合
   */
  private List<String> getRoleOperations(List<String> operationIds) {

    CiComplexCriteria criteria = new CiComplexCriteria();
    // Restricts to operation entries among the given ids, then to those related to the current
    // roles.
    criteria.andEq(FUNCTION_TYPE, FUNCTION_OPERATION).andIn("id", operationIds);
    List<String> roleIds = AclUtils.filterRoles();
    criteria.relationOneof("7fb3cf41-81a7-4efe-9205-6afde0044198", roleIds);
    addBlackListFilterCondition(criteria);
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    List<Ci> roleOperations = ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
    List<String> result = Lists.newArrayList();
    for (Ci ci : roleOperations) {
      String code = ci.getString("code");
      result.add(code);
    }

    return result;

  }

  /**
   * 根据父级CODE取出对应操作信息
   */
  private List<Ci> getOperations(String code) {
    CiComplexCriteria criteria = new CiComplexCriteria();
    // Selects operation entries whose parent_code equals the given code.
    criteria.andEq("parent_code", code).andEq(FUNCTION_TYPE, FUNCTION_OPERATION);
    addBlackListFilterCondition(criteria);
    ICiService ciService = ServicesFactory.getService(ICiService.class);
    return ciService.list("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria);
  }

  /**
   * 为功能创建与超级用户角色的默认关联
   */
  void createDefaultRelation(String destination, String userId) {
    Relation relation = new Relation();
    relation.setType("7fb3cf41-81a7-4efe-9205-6afde0044198");
    // The relation runs from the SuperUser role to the new function, matching the relation type
    // used by the role queries.
    relation.setSource(getSuperUser().getId());
    relation.setDestination(destination);
    relation.setModifyUser(userId);
    IRelationService relationService = ServicesFactory.getService(IRelationService.class);
    relationService.create(relation);
  }

  /**
   * 过滤Shiro有权限的功能
   */
  private List<String> filterPermitted(List<String> ids) {
    Subject subject = SecurityUtils.getSubject();
    // Each function id is checked as a Shiro permission string; the returned array has one flag
    // per id in the same order, so index i maps back to ids.get(i).
    boolean[] isPermittedArray = subject.isPermitted(ids.toArray(new String[ids.size()]));
    List<String> permittedIds = Lists.newArrayList();
    for (int i = 0; i < isPermittedArray.length; i++) {
      if (isPermittedArray[i]) {
        permittedIds.add(ids.get(i));
      }
    }
    return permittedIds;
  }

}
