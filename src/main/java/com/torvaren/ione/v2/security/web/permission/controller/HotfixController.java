/*
 * Returns a fresh CSRF token from Sessions, wrapped in a Ci under csrf_token; the class is audited
 * with noLogin set to TRUE.
 */
package com.torvaren.ione.v2.security.web.permission.controller;

import com.google.common.base.Preconditions;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;

@Audit(module = "漏洞修复RPC接口", noLogin = BoolType.TRUE)
public class HotfixController {

    @Audit(name = "获取表单CSRF令牌", type = AuditType.OTHER)
    public Ci getCSRFToken(Ci param){
        // The parameter is only checked for null; its content is never used.
        Preconditions.checkNotNull(param, "{param} can not be null !");
        String csrf_token = Sessions.generateCSRFToken();
        Ci token = new Ci();
        token.put("csrf_token", csrf_token);
        return token;
    }
}
