/*
 * Forwards function CI requests to one FunctionService. Before list, listByRole, listByCustomRole
 * and listAll, it edits the caller's criteria so that a query with no category condition matches
 * only CIs whose category is null. listByCustomRole also filters the service result in memory to
 * category "mobile" when the criteria hold a category eq mobile condition. page, getByIds, operate
 * and the write methods pass straight through with no default condition.
 */
package com.torvaren.ione.v2.security.web.system.function.controller;

import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.util.CriteriaUtils;
import com.torvaren.ione.v2.pojo.ClauseCondition;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.security.web.system.function.services.FunctionService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FunctionController {

    private FunctionService functionService = new FunctionService();

    /**
     * Attribute key checked both by appendDefaultCondition and by the in-memory filter in
     * listByCustomRole.
     */
    private static final String CATEGORY = "category";
    private static final String MOBILE = "mobile";

    public List<Ci> list(CiComplexCriteria criteria) {
        appendDefaultCondition(criteria);
        return functionService.listByShiroPermitted(criteria);
    }

    public Page<Ci> page(PageCiComplexCriteria criteria) {
        // No default category condition here, so page can return CIs of every category, unlike
        // list.
        return functionService.page(criteria);
    }

    public List<Ci> getByIds(List<String> ids) {
        return functionService.getByIds(ids);
    }

    public String create(Ci attributes) {
        return functionService.create(attributes);
    }

    public String update(Ci attributes) {
        return functionService.update(attributes);
    }

    public int batchUpdate(List<Ci> rows) {
        return functionService.batchUpdate(rows);
    }

    public int deleteByIds(List<String> ids) {
        return functionService.deleteByIds(ids);
    }

    public List<Ci> listByRole(CiComplexCriteria criteria) {
        appendDefaultCondition(criteria);
        return functionService.listByRole(criteria);
    }

    public List<Ci> listByCustomRole(CiComplexCriteria criteria) {
        appendDefaultCondition(criteria);
        List<Ci> cis = functionService.listByCustomRole(criteria);
        // When the mobile condition is present, any returned CI whose category is another value or
        // missing is dropped after the service call.
        List<ClauseCondition> conditions = CriteriaUtils.find(criteria, CATEGORY, "eq", MOBILE);
        if (conditions != null && !conditions.isEmpty()) {
            return cis.stream().filter(it -> MOBILE.equals(it.getString(CATEGORY))).collect(Collectors.toList());
        }
        return cis;
    }

    public List<Ci> listAll(CiComplexCriteria criteria) {
        appendDefaultCondition(criteria);
        return functionService.listAll(criteria);
    }

    public Map<String, Boolean> operate(String code) {
        return functionService.operate(code);
    }

    /**
     * 添加默认条件：
     * 1）如果条件里指定category，那么直接返回相应类型
     * 2）如果条件里没有category 则只返回category为空的功能
     */
    private void appendDefaultCondition(CiComplexCriteria criteria) {
        // Any condition on category, whatever its operator or value, counts as specifying one, so
        // andIsNull is added only when none exists; the criteria object is changed in place.
        List<ClauseCondition> conditions = CriteriaUtils.find(criteria, CATEGORY);
        if (conditions == null || conditions.isEmpty()) {
            criteria.andIsNull(CATEGORY);
        }
    }
}
