/*
 * Thin facade that forwards every call unchanged to the one DomainService it creates for itself.
 * It adds no checks of its own, so null arguments reach the service's Preconditions checks, and
 * any failure there or in the CMDB services surfaces here as a thrown exception.
 */
package com.torvaren.ione.v2.security.web.system.domain.controller;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.web.system.domain.services.DomainService;

import java.util.List;

public class DomainController {

    /**
     * Created with new for each controller instance, not injected; DomainService declares no
     * fields, so this instance carries no state between calls.
     */
    private DomainService domainService = new DomainService();

    public List<Ci> list(CiComplexCriteria criteria) {
        return domainService.list(criteria);
    }

    public Page<Ci> page(PageCiComplexCriteria criteria) {
        return domainService.page(criteria);
    }

    public List<Ci> getByIds(String[] ids) {
        return domainService.getByIds(ids);
    }

    public String create(Ci attributes) {
        return domainService.create(attributes);
    }

    public String update(Ci attributes) {
        return domainService.update(attributes);
    }

    public int batchUpdate(List<Ci> rows) {
        return domainService.batchUpdate(rows);
    }

    public int deleteByIds(List<String> ids) {
        return domainService.deleteByIds(ids);
    }

    /**
     * Replaces the links into destination rather than adding to them; see
     * DomainService.relationUserDomain.
     */
    public int relationUserDomain(List<String> sources, String destination) {
        return domainService.relationUserDomain(sources, destination);
    }
}
