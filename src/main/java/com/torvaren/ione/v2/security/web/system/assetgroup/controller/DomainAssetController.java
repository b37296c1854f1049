/*
 * Runs CMDB queries restricted to the domains of the current session user. Both list and page add
 * an "in" clause to the caller's criteria and then pass it to ICiService. The criteria object is
 * changed in place, so reusing it keeps the clause. For one specific ciType the clause compares
 * the record's id with the user's domain ids; for every other type it compares the record's domain
 * field.
 */
package com.torvaren.ione.v2.security.web.system.assetgroup.controller;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cmdb.api.ICiService;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.cmdb.api.pojo.CiComplexCriteria;
import com.torvaren.ione.v2.cmdb.api.pojo.PageCiComplexCriteria;
import com.torvaren.ione.v2.pojo.Page;
import com.torvaren.ione.v2.utils.Mappers;
import com.torvaren.ione.v2.web.util.Sessions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 域资产数据
 */
public class DomainAssetController {
    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger(DomainAssetController.class);

    /**
     * 查询
     *
     * @param ciType
     * @param criteria
     * @return
     */
    public List<Ci> list(String ciType, CiComplexCriteria criteria) {
        // Unlike BaseCiController, nothing here wraps service failures, so exceptions from
        // ICiService reach the caller unchanged.
        Preconditions.checkNotNull(ciType, "{ciType} can't be null !");
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        //设置视角过滤
        addDomainClause(ciType, criteria);
        //获取服务
        ICiService ciService = Mappers.getService(ICiService.class);
        //查询请求
        List<Ci> cis = ciService.list(ciType, criteria);
        LOGGER.debug("cis.size:{}", cis.size());
        //返回数据
        return cis;
    }

    /**
     * 分页查询
     *
     * @param ciType
     * @param criteria
     * @return
     */
    public Page<Ci> page(String ciType, PageCiComplexCriteria criteria) {
        // PageCiComplexCriteria is accepted by addDomainClause, so paging gets the same domain
        // clause before the service call.
        Preconditions.checkNotNull(ciType, "{ciType} can't be null !");
        Preconditions.checkNotNull(criteria, "{criteria} can't be null !");
        //设置视角过滤
        addDomainClause(ciType, criteria);
        //获取服务
        ICiService ciService = Mappers.getService(ICiService.class);
        //分页查询
        return ciService.page(ciType, criteria);
    }

    /**
     * 创建视角过滤条件
     *
     * @param ciType
     * @param criteria
     */
    private void addDomainClause(String ciType, CiComplexCriteria criteria) {
        //获取当前视角
        List<String> domainIds = Sessions.getCurrentUserDomains();
        //过滤名
        String filterName = "ad2e4441-afce-4b69-abda-5c9c0e69c6a5".equals(ciType) ? "id" : "domain";
        //设置视角过滤
        criteria.andIn(filterName, domainIds);
    }
}
