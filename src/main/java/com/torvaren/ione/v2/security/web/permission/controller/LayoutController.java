/*
 * Lists configuration CIs of one fixed CI type whose item_group is web.config and whose item_type
 * is layout. The class is annotated with noLogin set to TRUE, and any query failure is logged and
 * rethrown as AppException, so callers see a single error type.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;
import com.torvaren.itone.core.jsonrpc.engine.AppException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Audit(module = "security", noLogin = BoolType.TRUE)
public class LayoutController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LayoutController.class);

    @Audit(name = "布局接口", type = AuditType.OTHER)
    public List<Ci> layout(){
        String ciType = "c9016f33-8456-4070-9f36-d1644e9efa51";
        CiComplexCriteria criteria = initCiComplexCriteria();

        try {
            ICiService ciService = Mappers.getService(ICiService.class);
            return ciService.list(ciType, criteria);
        } catch (Exception e) {
            LOGGER.warn("布局接口查询失败！", e);
            throw new AppException("布局接口查询失败！", e);
        }
    }

    /**
     * Both clauses are joined with AND, so a CI must match both values to be returned.
     */
    private CiComplexCriteria initCiComplexCriteria() {
        CiComplexCriteria criteria = new CiComplexCriteria();
        criteria.getFilter().addSimpleClauseForAnd("item_group", "eq", "web.config");
        criteria.getFilter().addSimpleClauseForAnd("item_type", "eq", "layout");
        return criteria;
    }

}
