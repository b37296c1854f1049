/*
 * Reads and writes role CIs of one fixed CI type through ICiService, and role relations through
 * IRelationService. Create, update and batch update stamp the current session user as modifier.
 * Create also resolves a domain and sets status A. relationRoleUser and relationRoleFunction
 * delete existing relations before batch-creating new ones; the function variant deletes only
 * functions of the requested category, found by getFunctionIds. createByKeys and deleteByKeys pass
 * any relation type straight through, and service lookups happen on each call.
 */
package com.torvaren.ione.v2.security.web.system.role.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.IRelationService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.Relation;
import com.torvaren.ione.v2.cmdb.api.util.Relations;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.pojo.SimpleWhereClause;
import com.torvaren.ione.v2.pojo.WhereClause;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.core.service.ServicesFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoleService {

    /**
     * Attribute name getFunctionIds filters on to split a role's functions by category.
     */
    private static final String CATEGORY = "category";

    public List<Ci> list(CiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "criteria is null error");
        ICiService ciService = Mappers.getService(ICiService.class);

        // Every role read and write in this class uses this same CI type id.
        return ciService.list("af31b929-529f-4d60-a473-9b70e3e54c09", criteria);
    }

    public Page<Ci> page(PageCiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "criteria is null error");
        ICiService ciService = Mappers.getService(ICiService.class);
        Page<Ci> page = ciService.page("af31b929-529f-4d60-a473-9b70e3e54c09", criteria);

        // The result page is rebuilt from four paging fields and the data list only, so any other
        // field on the returned page is not carried over.
        List<Ci> result = page.getData();

        Page<Ci> resultPage = new Page<>();
        resultPage.setTotalRecord(page.getTotalRecord());
        resultPage.setPageIndex(page.getPageIndex());
        resultPage.setPageSize(page.getPageSize());
        resultPage.setTotalPage(page.getTotalPage());

        resultPage.setData(result);
        return resultPage;
    }

    public List<Ci> getByIds(List<String> ids) {
        Preconditions.checkNotNull(ids, "ids is null error");
        ICiService ciService = ServicesFactory.getService(ICiService.class);

        CiComplexCriteria criteria = new CiComplexCriteria();
        // A null ids list fails the precondition, while an empty list still runs the query with an
        // empty in-clause.
        criteria.andIn("id", ids);
        return ciService.list("af31b929-529f-4d60-a473-9b70e3e54c09", criteria);
    }

    public String create(Ci ci) {
        Preconditions.checkNotNull(ci, "attributes is null error");
        // The domain is resolved before type, modifier and status are set, so a role with no
        // resolvable domain fails before any write.
        checkDomain(ci);
        ci.setType("af31b929-529f-4d60-a473-9b70e3e54c09");

        ICiService ciService = ServicesFactory.getService(ICiService.class);
        ci.setModifyUser(Sessions.getCurrentUserId());
        // New roles always start with status A; update leaves status as the caller sent it.
        ci.setStatus("A");

        return ciService.create(ci);
    }

    public String update(Ci ci) {
        Preconditions.checkNotNull(ci, "attributes is null error");
        // The type is overwritten with the role type, whatever the caller sent.
        ci.setType("af31b929-529f-4d60-a473-9b70e3e54c09");

        ICiService ciService = ServicesFactory.getService(ICiService.class);
        ci.setModifyUser(Sessions.getCurrentUserId());

        ciService.update(ci);
        // Returns the id taken from the input object, not a value from the update call.
        return ci.getId();
    }

    public int batchUpdate(List<Ci> rows) {
        Preconditions.checkNotNull(rows, "rows is null error");

        String userId = Sessions.getCurrentUserId();

        for (Ci ci : rows) {

            // The modifier is written as the raw attribute modify_user, whereas create and update
            // use setModifyUser.
            ci.put("modify_user", userId);
        }

        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.batchUpdate(rows);
    }

    public int deleteByIds(List<String> ids) {
        Preconditions.checkNotNull(ids, "ids is null error");
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        return ciService.deleteByIds(ids);
    }

    /**
     * Replaces the role's whole user set instead of adding to it: relations of this type from
     * source are deleted, then the given destinations are created. An empty list therefore clears
     * the role's users and returns 0.
     */
    public int relationRoleUser(String source, List<String> destinations) {
        Preconditions.checkNotNull(source, "source is null error");
        Preconditions.checkNotNull(destinations, "destinations is null error");

        List<Relation> relations = Lists.newArrayList();

        String modifyUser = Sessions.getCurrentUserId();
        // One timestamp and one modifier are shared by every new relation in the batch.
        Date now = new Date();
        for (String destination : destinations) {
            Relation relation = new Relation();
            relation.setSource(source);
            relation.setDestination(destination);
            relation.setType("62278b70-4b7d-4d30-88c1-ff818bea6919");
            relation.setModifyTime(now);
            relation.setModifyUser(modifyUser);

            relations.add(relation);
        }

        // Built from the type and source only, with no destination. Deleting with it before the
        // create is what makes the new set replace the old one.
        Relation query = Relations.build("62278b70-4b7d-4d30-88c1-ff818bea6919", source, null);
        IRelationService service = Mappers.getService(IRelationService.class);
        service.delete(query);
        int result = 0;
        if (relations.size() > 0) {
            result = service.batchCreate(relations);
        }
        return result;
    }

    /**
     * 根据关联关系类型keys,source的id,destination的id,批量创建关联预定
     */
    public Integer createByKeys(String relationType, List<String> sources, List<String> destinations) {
        // Null arguments fail fast here. Unlike relationRoleUser, nothing is deleted first; the
        // built relations are created as they are.
        Preconditions.checkNotNull(relationType, "{relationType} can't be null !");
        Preconditions.checkNotNull(sources, "{sources} can't be null !");
        Preconditions.checkNotNull(destinations, "{destinations} can't be null !");
        IRelationService relService = Mappers.getService(IRelationService.class);
        return relService.batchCreate(Relations.builds(relationType, sources, destinations, null));
    }

    /**
     * 根据关联关系类型keys,source的id,destination的id,批量删除关联预定
     */
    public int deleteByKeys(String relationType, List<String> sources, List<String> destinations) {
        Preconditions.checkNotNull(relationType, "{relationType} can't be null !");
        Preconditions.checkNotNull(sources, "{sources} can't be null !");
        Preconditions.checkNotNull(destinations, "{destinations} can't be null !");
        IRelationService relService = Mappers.getService(IRelationService.class);
        return relService.batchDelete(Relations.builds(relationType, sources, destinations, null));
    }

    /**
     * Replaces the role's functions within one category only, so functions of other categories
     * keep their relations. Null destinations are skipped. If every entry is null, the category's
     * old relations are still deleted and 0 is returned.
     */
    public int relationRoleFunction(String source, List<String> destinations, String category) {
        Preconditions.checkNotNull(source, "source is null error");
        Preconditions.checkNotNull(destinations, "destinations is null error");

        List<Relation> relations = new ArrayList<>(destinations.size());
        String modifyUser = Sessions.getCurrentUserId();
        Date now = new Date();
        for (String destination : destinations) {
            if (destination == null) {
                continue;
            }

            Relation relation = new Relation();
            relation.setSource(source);
            relation.setDestination(destination);

            relation.setType("7fb3cf41-81a7-4efe-9205-6afde0044198");

            relation.setModifyTime(now);
            relation.setModifyUser(modifyUser);

            relations.add(relation);
        }

        // 先删除属于 当前角色,并属于当前类型下(pc/移动)下的权限
        List<String> functionIds = getFunctionIds(source, category);
        IRelationService service = Mappers.getService(IRelationService.class);

        // With no current functions in this category, the delete call is skipped.
        if (!functionIds.isEmpty()) {
            List<Relation>relationList = Relations.builds(null, "7fb3cf41-81a7-4efe-9205-6afde0044198", source, functionIds);
            service.batchDelete(relationList);
        }
        return relations.isEmpty() ? 0 : service.batchCreate(relations);
    }

    /**
     * Returns the ids of CIs linked from roleId by the role-function relation type, limited to one
     * category. A null or empty category matches only CIs whose category is null. For example,
     * category "x" returns only ids whose category equals "x".
     */
    private List<String> getFunctionIds(String roleId, String category) {
        Preconditions.checkNotNull(roleId, "{roleId} can't be null ！");
        CiComplexCriteria criteria = new CiComplexCriteria();
        // Joins each CI to relations of the role-function type in which it is the destination,
        // under alias a, so a.source can be filtered below.
        String association = "O:7fb3cf41-81a7-4efe-9205-6afde0044198:destination(a)";
        criteria.setAssociation(association);
        // Only id is fetched, matching the single-attribute read at the end.
        criteria.setAttributes(ImmutableList.of("id"));

        criteria.addWhereClauseForAnd(new WhereClause[]{new SimpleWhereClause("a.source", "eq", roleId)});
        if (Strings.isNullOrEmpty(category)) {
            criteria.andIsNull(CATEGORY);
        } else {
            criteria.addWhereClauseForAnd(new WhereClause[]{new SimpleWhereClause(CATEGORY, "eq", category)});
        }

        ICiService service = Mappers.getService(ICiService.class);
        return service.singleAttrValues("bd72067f-2cd0-4fb6-a9b9-e9a2656fb932", criteria, String.class);
    }

    private void checkDomain(Ci ci) {
        // An explicit non-empty domain is kept. Otherwise it is filled from the user's session
        // domain when there is exactly one.
        Object domain = ci.get("domain");

        if (domain != null && !domain.toString().isEmpty()) {
            Preconditions.checkNotNull(domain, "domain is null error");
        } else {
            List<String> domains = Sessions.getCurrentUserDomains();
            // For example, session domains [d1] give the role domain d1, while [] or [d1, d2]
            // leave it unset.
            if (!domains.isEmpty() && domains.size() == 1) {
                ci.put("domain", domains.get(0));
            } else {
                // With zero or several session domains and a null domain, this throws
                // NullPointerException.
                Preconditions.checkNotNull(domain, "domain is null error");
            }
        }
    }
}
