package com.torvaren.ione.v2.web.util;

import eu.bitwalker.useragentutils.UserAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 审计上下文：每个请求线程一份审计日志与一个上下文Map，由RpcServlet在before中init、在after中clean。
 * The context map is handed to the @Audit request/response templates as "context"; controllers may
 * fill it during the call.
 */
public final class AuditUtil {

    /**
     * Key of the parsed User-Agent in the context map.
     */
    static final String USER_AGENT = "userAgent";

    private static final ThreadLocal<AuditLog> LOG = new ThreadLocal<>();

    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    /**
     * 绑定审计日志到当前线程，并清空上下文。
     */
    public static void init(AuditLog log) {
        LOG.set(log);
        CONTEXT.set(new HashMap<>());
    }

    /**
     * @return 当前线程的审计日志，未init时为null
     */
    public static AuditLog getLog() {
        return LOG.get();
    }

    /**
     * @return 当前线程的上下文，可修改
     */
    public static Map<String, Object> getContext() {
        return CONTEXT.get();
    }

    /**
     * 把解析后的User-Agent放入上下文（模板中可用 context.userAgent）。
     */
    public static void setUserAgent(UserAgent userAgent) {
        CONTEXT.get().put(USER_AGENT, userAgent);
    }

    public static void clean() {
        LOG.remove();
        CONTEXT.remove();
    }

    private AuditUtil() {
    }

    /**
     * 一次调用的审计日志，RpcServlet把它复制成数据库实体后发布。
     */
    public static class AuditLog extends com.torvaren.ione.v2.security.db.pojo.AuditLog {
    }
}
