/*
 * Reads and writes CIs of one fixed type through ICiService, and links them through
 * IRelationService. Reads in list, page and getByIds are narrowed by getWhereClauses, which ANDs
 * the current session user's domain ids onto the caller's filter. Writes stamp the fixed type and
 * the current user id onto each row before saving. create also links the new CI from the admin
 * user, and relationUserDomain replaces all links of the fixed relation type into one destination.
 */
package com.torvaren.ione.v2.security.web.system.domain.services;

import com.google.common.base.Preconditions;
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

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DomainService {

    public List<Ci> list(CiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "criteria is null error");
        // This changes the caller's criteria: its filter attribute becomes the original clause
        // ANDed with the domain restriction, so passing the same criteria object again adds the
        // restriction a second time.
        WhereClause clause = getWhereClauses("ad2e4441-afce-4b69-abda-5c9c0e69c6a5", criteria.getFilter().getAttribute());
        criteria.getFilter().setAttribute(clause);
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.list("ad2e4441-afce-4b69-abda-5c9c0e69c6a5", criteria);
    }

    public Page<Ci> page(PageCiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "criteria is null error");
        WhereClause clause = getWhereClauses("ad2e4441-afce-4b69-abda-5c9c0e69c6a5", criteria.getFilter().getAttribute());
        criteria.getFilter().setAttribute(clause);
        ICiService ciService = Mappers.getService(ICiService.class);
        Page<Ci> page = ciService.page("ad2e4441-afce-4b69-abda-5c9c0e69c6a5", criteria);
        List<Ci> result = page.getData();

        // Copies the four paging fields into a new Page; the data list is the same list object the
        // service returned.
        Page<Ci> resultPage = new Page<Ci>();
        resultPage.setTotalRecord(page.getTotalRecord());
        resultPage.setPageIndex(page.getPageIndex());
        resultPage.setPageSize(page.getPageSize());
        resultPage.setTotalPage(page.getTotalPage());
        resultPage.setData(result);
        return resultPage;
    }

    public List<Ci> getByIds(String[] ids) {
        Preconditions.checkNotNull(ids, "ids is null error");
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        // Ids outside the user's domains are dropped by the AND below, so the result can be
        // shorter than ids, with no error for the missing ones.
        SimpleWhereClause simple = new SimpleWhereClause("id", "in", Arrays.asList(ids));
        WhereClause whereClauses = getWhereClauses("ad2e4441-afce-4b69-abda-5c9c0e69c6a5", simple);

        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.getFilter().setAttribute(whereClauses);
        return ciService.list("ad2e4441-afce-4b69-abda-5c9c0e69c6a5", criteria);

    }

    public String create(Ci ci) {
        Preconditions.checkNotNull(ci, "attributes is null error");

        // Type and status "A" are forced whatever the caller set, so this method only ever creates
        // CIs of the class's fixed type.
        ci.setType("ad2e4441-afce-4b69-abda-5c9c0e69c6a5");
        String userId = Sessions.getCurrentUserId();

        ICiService ciService = ServicesFactory.getService(ICiService.class);
        ci.setModifyUser(userId);
        ci.setStatus("A");
        String result = ciService.create(ci);

        // Runs only after ciService.create has returned the new id, which becomes the relation's
        // destination. If no account "admin" exists, getAdmin returns null and getId throws a
        // NullPointerException after the CI is already saved.
        Relation relation = new Relation();
        //to Admin
        relation.put("type", "43996427-24e6-4411-b0cf-125c361140ec");
        relation.put("source", getAdmin().getId());
        relation.put("destination", result);
        relation.put("modify_user", userId);
        IRelationService relationService = ServicesFactory.getService(IRelationService.class);
        relationService.create(relation);
        return result;
    }

    public String update(Ci ci) {

        Preconditions.checkNotNull(ci, "attributes is null error");

        ci.setType("ad2e4441-afce-4b69-abda-5c9c0e69c6a5");
        ci.setModifyUser(Sessions.getCurrentUserId());
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        ciService.update(ci);
        // Returns the caller's own id rather than anything from the service, so a CI passed
        // without an id returns null.
        return ci.getId();

    }

    public int batchUpdate(List<Ci> rows) {
        Preconditions.checkNotNull(rows, "rows is null error");

        //save domain
        String userId = Sessions.getCurrentUserId();
        for (Ci ci : rows) {
            ci.setType("ad2e4441-afce-4b69-abda-5c9c0e69c6a5");
            // Rows are changed in place. An empty list goes to batchUpdate unchanged, and a null
            // element throws a NullPointerException here.
            ci.put("modify_user", userId);
        }
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.batchUpdate(rows);
    }

    public int deleteByIds(List<String> ids) {
        Preconditions.checkNotNull(ids, "ids is null error");

        ICiService ciService = ServicesFactory.getService(ICiService.class);

        // Unlike the reads, no domain restriction or type stamp is applied; the ids go straight to
        // the CI service.
        return ciService.deleteByIds(ids);
    }

    /**
     * Builds one relation of the fixed type per source, all sharing one timestamp and modify user,
     * then deletes the existing relations matched by the type/destination query and batch-creates
     * the new ones. The order matters: creating first would let the delete remove the fresh links.
     * Duplicate sources yield duplicate relations.
     */
    public int relationUserDomain(List<String> sources, String destination) {
        Preconditions.checkNotNull(sources, "source is null error");
        Preconditions.checkNotNull(destination, "destinations is null error");

        List<Relation> relations = Lists.newArrayList();

        String modifyUser = Sessions.getCurrentUserId();
        Date now = new Date();
        for (String source : sources) {

            Relation relation = new Relation();
            relation.setSource(source);
            relation.setDestination(destination);
            relation.setType("43996427-24e6-4411-b0cf-125c361140ec");
            relation.setModifyTime(now);
            relation.setModifyUser(modifyUser);
            relations.add(relation);
        }

        Relation query = Relations.build("43996427-24e6-4411-b0cf-125c361140ec", null, destination);
        IRelationService service = Mappers.getService(IRelationService.class);
        service.delete(query);

        int result = 0;
        // Skipping batchCreate keeps the result at 0 for an empty sources list; the delete above
        // has already run, so every matched link into destination is gone.
        if (relations.size() > 0) {
            result = service.batchCreate(relations);
        }

        return result;

    }

    /**
     * Lists CIs of a second fixed type whose account equals "admin" and returns the first one, or
     * null when the list is null or empty.
     */
    private Ci getAdmin() {
        String account = "admin";
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.getFilter().setAttribute(new SimpleWhereClause("account", "eq", account));
        ICiService ciService = ServicesFactory.getService(ICiService.class);
        List<Ci> users = ciService.list("fa09796e-762d-4240-be51-a7e1ba3d23b7", criteria);
        Ci user = null;
        if (users != null && users.size() > 0) {
            user = users.get(0);
        }

        return user;
    }

    /**
     * 增加资源数据权限控制
     */
    private WhereClause getWhereClauses(String ciTypeId, WhereClause whereClause) {
        // When ciTypeId is the class's own type, the CI's own id must be among the user's domains;
        // for any other type, the filter uses an attribute named by that same type id. Every call
        // in this class passes the own type, so filterName is always "id". Example: domains [d1,
        // d2] with caller clause status eq A gives (status eq A) AND (id in [d1, d2]).
        List<String> domainIds = Sessions.getCurrentUserDomains();
        String filterName = "ad2e4441-afce-4b69-abda-5c9c0e69c6a5".equals(ciTypeId) ? "id" : "ad2e4441-afce-4b69-abda-5c9c0e69c6a5";
        SimpleWhereClause simple = new SimpleWhereClause(filterName, "in", domainIds);
        return WhereClause.and(whereClause, simple);
    }
}
