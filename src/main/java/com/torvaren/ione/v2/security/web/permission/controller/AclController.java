/*
 * Creates, updates, deletes and queries ACL rules stored as CIs of one fixed type through
 * ICiService, which each method looks up from Mappers on every call. Before saving, create
 * validates the segment and acl_type and requires the role or user field that matches the type. It
 * then calls checkNotRepeat so that no two rules share the same subject, type and segment, and
 * finally stamps the type. update checks only the fields that are present and does no duplicate
 * check. The enable flag and the global settings are delegated to AclUtils.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.util.Exceptions;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.web.util.AclUtils;
import com.torvaren.ione.v2.security.web.util.Segments;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.List;
import java.util.Map;

public class AclController {

    /**
     * CI type id under which every ACL rule is stored and queried; list and page always pass it,
     * so this class never reads CIs of other types.
     */
    private static final String TYPE = "4cc85b4c-7116-11e7-9f28-53465ed4865d";

    /**
     * @param acl {@literal Ci.attributes} : segment，acl_user ｜ acl_role，acl_type
     */
    public String create(Ci acl){
        Preconditions.checkNotNull(acl, "{acl} can't be null !");
        Segments.check(acl.getString("segment"), "acl.segment");

        String aclType = acl.getString("acl_type");
        // acl_type must equal one of the two ids tested below, compared case-sensitively; any
        // other value ends in IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(aclType), "{acl.acl_type} can't be empty !");
        if("af31b929-529f-4d60-a473-9b70e3e54c09".equals(aclType)){
            // Only null is rejected; an empty acl_role passes and is used unchanged in the
            // duplicate query.
            Preconditions.checkNotNull(acl.getString("acl_role"), "{acl.acl_role} can't be null !");
            checkNotRepeat(acl);
        }else if("fa09796e-762d-4240-be51-a7e1ba3d23b7".equals(aclType)){
            Preconditions.checkNotNull(acl.getString("acl_user"), "{acl.acl_user} can't be null !");
            checkNotRepeat(acl);
        }else{
            String msg = "{acl.acl_type} must be 'af31b929-529f-4d60-a473-9b70e3e54c09' or 'fa09796e-762d-4240-be51-a7e1ba3d23b7' !";
            throw new IllegalArgumentException(msg);
        }

        // Set after validation so the stored CI always carries TYPE, whatever type the caller
        // supplied.
        acl.setType(TYPE);
        ICiService service = Mappers.getService(ICiService.class);
        return service.create(acl);
    }

    public Integer update(Ci acl) {
        Preconditions.checkNotNull(acl, "{acl} can't be null !");
        Preconditions.checkNotNull(acl.getId(), "{acl.id} can't be null !");

        String segment = acl.getString("segment");
        // Partial update: segment is validated only when it is sent, so an update without it skips
        // Segments.check.
        if(segment != null){
            Segments.check(segment, "acl.segment");
        }
        acl.setType(TYPE);
        ICiService service = Mappers.getService(ICiService.class);
        return service.update(acl);
    }

    public Integer deleteById(String id)  {
        Preconditions.checkNotNull(id, "{id} can't be null !");
        ICiService service = Mappers.getService(ICiService.class);
        return service.deleteById(id);
    }

    public Integer deleteByIds(List<String> ids) {
        // Null and empty lists are both rejected before the service is called.
        Preconditions.checkArgument(ids != null && !ids.isEmpty(), "{ids} can't be empty !");
        ICiService service = Mappers.getService(ICiService.class);
        return service.deleteByIds(ids);
    }

    public List<Ci> list(CiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        ICiService service = Mappers.getService(ICiService.class);

        return service.list(TYPE, criteria);
    }

    public Page<Ci> page(PageCiComplexCriteria criteria) {
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        ICiService service = Mappers.getService(ICiService.class);
        return service.page(TYPE, criteria);
    }

    public Boolean isEnable() {
        return AclUtils.isEnable();
    }

    public Integer config(Map<String, Object> config) {
        Preconditions.checkArgument(config != null && !config.isEmpty(), "{config} can't be empty !");
        return AclUtils.config(config);
    }

    /**
     * Builds equality conditions on the subject field chosen by acl_type, on acl_type itself and
     * on segment, then counts matches under TYPE. Any count above zero fails with
     * IllegalArgumentException and the message that the rule already exists. For example, a second
     * role rule with the same acl_role and segment is refused.
     */
    private void checkNotRepeat(Ci acl) {
        CiComplexCriteria criteria = new CiComplexCriteria();
        String aclType = acl.getString("acl_type");
        if("af31b929-529f-4d60-a473-9b70e3e54c09".equals(aclType)){
            criteria.andEq("acl_role", acl.getString("acl_role"));
        }else if("fa09796e-762d-4240-be51-a7e1ba3d23b7".equals(aclType)){
            criteria.andEq("acl_user", acl.getString("acl_user"));
        }else{
            throw Exceptions.illegalArgument("未知的Acl类型： %s", aclType);
        }
        criteria.andEq("acl_type", aclType);
        criteria.andEq("segment", acl.getString("segment"));

        ICiService service = Mappers.getService(ICiService.class);
        long count = service.count(TYPE, criteria);
        Preconditions.checkArgument(count <= 0, "规则已存在");
    }
}
