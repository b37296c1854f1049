/*
 * Wraps the CI service for one fixed CI type, TYPE, to list and page records by criteria, fetch,
 * create, update and delete them, and to resolve a record's ancestors through the tree service.
 * Each method checks its argument with Guava Preconditions, looks up the service through Mappers
 * on every call and forwards the request with TYPE applied, so no state is shared between calls
 * beyond the constant. Creation fills a missing domain from the session user's domains. Deletion
 * and ancestor lookups first resolve ids through getByIds, so only records of TYPE are acted on.
 */
package com.torvaren.ione.v2.security.web.system.department.controller;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.ITreeService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.util.UUIDUtils;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.annotations.Audit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Audit(module = "部门")
public class DepartmentController {

    /**
     * CI type id passed to every ICiService and ITreeService call in this class, and forced as the
     * type of created records.
     */
    private static final String TYPE = "a93aae82-a21d-494c-91fe-e7e25de20122";

    public List<Ci> list(CiComplexCriteria condition) {
        Preconditions.checkNotNull(condition, "复杂查询条件不能为空");
        return Mappers.getService(ICiService.class).list(TYPE, condition);
    }

    public Page<Ci> page(PageCiComplexCriteria condition) {
        Preconditions.checkNotNull(condition, "分页复杂查询条件不能为空");
        return Mappers.getService(ICiService.class).page(TYPE, condition);
    }

    /**
     * A null or empty id list fails with IllegalArgumentException before any service call.
     */
    public List<Ci> getByIds(List<String> ids) {
        Preconditions.checkArgument(ids != null && !ids.isEmpty(), "id列表不能为空 !");
        return Mappers.getService(ICiService.class).getByIds(TYPE, ids);
    }

    public String create(Ci department) {
        Preconditions.checkNotNull(department, "不能创建空部门！");
        // The id is dropped so the service assigns a new one, and the type is forced to TYPE
        // whatever the caller sent.
        department.remove("id");
        department.setType(TYPE);
        final String domain = department.getDomain();
        if (StringUtils.isBlank(domain)) {
            // 未指定域时，若当前用户只有一个域，则使用该域
            List<String> domainIds = Sessions.getCurrentUserDomains();
            // The domain is filled only when the user has exactly one domain; with zero or several
            // it stays blank. For example, domains [d1] set domain d1, while [d1, d2] set nothing.
            if (!domainIds.isEmpty() && domainIds.size()== 1) {
                department.put("domain", domainIds.get(0));
            }
        }
        return Mappers.getService(ICiService.class).create(department);
    }

    public String update(Ci department) {
        Preconditions.checkNotNull(department, "不能更新空部门 !");
        String id = department.getId();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "部门id不能为空");
        ICiService ciService = Mappers.getService(ICiService.class);
        // When the caller leaves out the type, it is read back from the stored record fetched by
        // id under TYPE, so the update carries the stored type instead of null.
        if (department.getType() == null) {
            Ci ci = ciService.getById(TYPE, id);
            department.setType(ci.getType());
        }
        ciService.update(department);
        return id;
    }

    public int batchUpdate(List<Ci> departments) {
        Preconditions.checkArgument(departments != null && !departments.isEmpty(), "部门列表不能为空 !");
        // Records without an id are dropped without notice, so three records of which one lacks an
        // id send two; if none remain, 0 is returned without calling the service.
        departments = departments.stream().filter(it -> !Strings.isNullOrEmpty(it.getId())).collect(Collectors.toList());
        if (departments.isEmpty()) {
            return 0;
        }
        return Mappers.getService(ICiService.class).batchUpdate(departments);
    }

    public int deleteByIds(List<String> ids) {
        Preconditions.checkArgument(ids != null && !ids.isEmpty(), "id列表不能为空 !");
        // Like getByIds, this delete is scoped by TYPE: only the ids of departments are deleted.
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.deleteByIds(ciService.getByIds(TYPE, ids).stream().map(Ci::getId).collect(Collectors.toList()));
    }

    public List<Ci> parents(String id) {
        // A malformed id is rejected here, before the tree lookup.
        UUIDUtils.check(id, "请传入正确的uuid");
        ITreeService treeService = Mappers.getService(ITreeService.class);
        List<String> parents = treeService.getParents(id, TYPE, false);
        // An id with no parents yields a new empty list and skips the getByIds call.
        if (parents.isEmpty()) {
            return new ArrayList<>();
        }
        return Mappers.getService(ICiService.class).getByIds(TYPE, parents);
    }
}
