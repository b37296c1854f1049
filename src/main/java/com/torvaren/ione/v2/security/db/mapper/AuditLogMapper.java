package com.torvaren.ione.v2.security.db.mapper;

import com.torvaren.ione.v2.security.db.pojo.AuditLog;

import tk.mybatis.mapper.common.Mapper;
import tk.mybatis.mapper.common.special.InsertListMapper;

/**
 * 审计日志表。insertList 批量插入，id 由数据库生成并回填。
 */
public interface AuditLogMapper extends Mapper<AuditLog>, InsertListMapper<AuditLog> {
}
