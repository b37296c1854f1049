/*
 * Mapper for operator-to-REST rows that adds a one-row insert writing only non-null fields.
 */
package com.torvaren.ione.v2.security.db.mapper;

import com.torvaren.ione.v2.security.db.pojo.OperatorRestRel;

import tk.mybatis.mapper.common.Mapper;

/**
 * 操作与 REST 端点的对应关系表
 */
public interface OperatorRestRelMapper extends Mapper<OperatorRestRel> {

    /**
     * 插入一条记录，只写非空的属性（不去重）
     */
    default int saveSelective(OperatorRestRel rel) {
        // Delegates to the inherited insertSelective, which leaves null properties out of the
        // INSERT.
        return insertSelective(rel);
    }
}
