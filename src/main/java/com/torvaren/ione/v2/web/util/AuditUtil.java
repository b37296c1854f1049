package com.torvaren.ione.v2.web.util;

import eu.bitwalker.useragentutils.UserAgent;

import java.util.Date;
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
     * 一次调用的审计日志。Property names match the DB entity
     * com.torvaren.ione.v2.security.db.pojo.AuditLog, which it is copied into.
     */
    public static class AuditLog {

        private String address;
        private Date startTime;
        private String userAgent;
        private String requestId;
        private String operator;
        private Integer operatorId;
        private int useTime;
        private boolean error;
        private String type;
        private String method;
        private String requestData;
        private String responseData;
        private String requestMessage;
        private String responseMessage;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public Integer getOperatorId() {
            return operatorId;
        }

        public void setOperatorId(Integer operatorId) {
            this.operatorId = operatorId;
        }

        public int getUseTime() {
            return useTime;
        }

        public void setUseTime(int useTime) {
            this.useTime = useTime;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getRequestData() {
            return requestData;
        }

        public void setRequestData(String requestData) {
            this.requestData = requestData;
        }

        public String getResponseData() {
            return responseData;
        }

        public void setResponseData(String responseData) {
            this.responseData = responseData;
        }

        public String getRequestMessage() {
            return requestMessage;
        }

        public void setRequestMessage(String requestMessage) {
            this.requestMessage = requestMessage;
        }

        public String getResponseMessage() {
            return responseMessage;
        }

        public void setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
        }
    }
}
