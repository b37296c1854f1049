/*
 * Routes location record operations to the CI service. Each method looks up ICiService from
 * Mappers on every call and forwards to it. Create, update and every read are tied to one fixed CI
 * type. Create and update stamp that type onto the caller's Ci before saving. Deletes and batch
 * update pass only ids or records, with no type attached.
 */
package com.torvaren.ione.v2.security.web.system.location;

import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.utils.Mappers;

import java.util.Date;
import java.util.List;

public class LocationController {

    public String create(Ci location) {
        // number derived from the current time in minutes
        long no = new Date().getTime() / 1000L / 60L;
        // The division gives whole minutes, e.g. 1,700,000,000,000 ms becomes 28,333,333, which
        // fits easily in an int; two creates in the same minute get the same number.
        location.put("no", (int) no);
        location.setType("716ddc03-09d6-479c-9977-cec07f0c57dc");
        // Clears any id the caller sent, so create is never given a preset id.
        location.setId(null);

        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.create(location);
    }

    public String update(Ci location) {
        location.setType("716ddc03-09d6-479c-9977-cec07f0c57dc");

        ICiService ciService = Mappers.getService(ICiService.class);
        ciService.update(location);
        // Returns the id the caller supplied rather than anything the service reports back.
        return location.getId();
    }

    public Ci getById(String id) {
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.getById("716ddc03-09d6-479c-9977-cec07f0c57dc", id);
    }

    public List<Ci> getByIds(List<String> ids) {
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.getByIds("716ddc03-09d6-479c-9977-cec07f0c57dc", ids);
    }

    public Integer deleteById(String id) {
        ICiService ciService = Mappers.getService(ICiService.class);
        // Unlike the reads, deletes go by id alone and are not restricted to the location type.
        return ciService.deleteById(id);
    }

    public Integer deleteByIds(List<String> ids) {
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.deleteByIds(ids);
    }

    public List<Ci> list(CiComplexCriteria criteria) {
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.list("716ddc03-09d6-479c-9977-cec07f0c57dc", criteria);
    }

    public Page<Ci> page(PageCiComplexCriteria criteria) {
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.page("716ddc03-09d6-479c-9977-cec07f0c57dc", criteria);
    }

    public Integer batchUpdate(List<Ci> locations) {
        ICiService ciService = Mappers.getService(ICiService.class);
        return ciService.batchUpdate(locations);
    }
}
