/*
 * Wraps every JSON-RPC method call handled by this servlet with login, CSRF and permission checks
 * and with audit logging. before creates the per-request audit record and puts the request id,
 * client IP and CSRF header into the logging MDC. invoke runs _invoke for the access checks and
 * the actual call, then doAudit completes the record and posts it on the global event bus, where
 * the AuditLogSaver started in init stores it. after clears the MDC and the audit state. init also
 * loads the set of REST ids whose calls are checked against Shiro permissions.
 */
package com.torvaren.ione.v2.security.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.torvaren.ione.v2.cmdb.api.pojo.Ci;
import com.torvaren.ione.v2.security.db.mapper.OperatorRestRelMapper;
import com.torvaren.ione.v2.security.db.pojo.AuditLog;
import com.torvaren.ione.v2.security.db.pojo.OperatorRestRel;
import com.torvaren.ione.v2.security.web.permission.cache.BuiltinRoleCache;
import com.torvaren.ione.v2.web.util.AuditUtil;
import com.torvaren.ione.v2.web.util.Sessions;
import com.torvaren.itone.App;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;
import com.torvaren.itone.core.exception.BusinessException;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.torvaren.itone.core.jsonrpc.engine.AuditConf;
import com.torvaren.itone.core.jsonrpc.engine.IMethodCache;
import com.torvaren.itone.core.jsonrpc.engine.SetHttpStatusException;
import com.torvaren.itone.core.jsonrpc.tools.GroovyRpcServlet;
import com.torvaren.itone.core.jsonrpc.tools.ServletUtil;
import com.torvaren.itone.core.service.ServicesFactory;
import com.torvaren.itone.enums.LicValidateResultType;
import com.torvaren.itone.license.ILicenseService;
import com.torvaren.itone.license.pojo.LicValidateResult;
import com.torvaren.itone.pas.base.rest.ErrorCode;
import com.torvaren.itone.sys.user.service.IUserService;
import com.torvaren.itone.utils.GlobalEventBus;
import com.torvaren.itone.utils.JexlCache;
import com.torvaren.itone.utils.PojoUtils;

import eu.bitwalker.useragentutils.UserAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RpcServlet extends GroovyRpcServlet {
    private final static Logger LOGGER = LoggerFactory.getLogger(RpcServlet.class);

    /**
     * Names under which createContextMap exposes the audit context, the call parameters and the
     * call result to audit message templates.
     */
    private static final String CONTEXT = "context";
    private static final String PARAMS = "params";
    private static final String RESULT = "result";

    /**
     * Appended to the current milliseconds in getRequestId so that requests arriving in the same
     * millisecond still get different ids.
     */
    private static AtomicInteger counter = new AtomicInteger();

    /**
     * True only when the system property "developMode" is "true" in any letter case; a missing
     * property gives false. When true, both the license check and the permission check are
     * skipped.
     */
    private static Boolean isDevelop = Boolean.valueOf(System.getProperty("developMode"));

    /**
     * Built once in init and not refreshed afterwards; only endpoints in this set go through
     * subject.isPermitted in _invoke.
     */
    private Set<String> restIdsCache = null;

    /**
     * Throws a BusinessException with LICENSE_ERROR and the validator's message whenever the
     * result type is anything other than Success.
     */
    public static void checkLicense() {
        if (isDevelop) return;

        ILicenseService licenseService = ServicesFactory.getService(ILicenseService.class);
        LicValidateResult licValidateResult = licenseService.validate();
        if (licValidateResult.getResultType() != LicValidateResultType.Success) {
            throw new BusinessException(ErrorCode.LICENSE_ERROR, licValidateResult.getMsg());
        }
    }

    /**
     * Plain string concatenation without padding; for example, time 1000 with counter 12 gives
     * "100012".
     */
    static String getRequestId() {
        return String.valueOf(System.currentTimeMillis()) + counter.getAndIncrement();
    }

    /**
     * Walks the cause chain and returns the first non-empty message found. For example, a wrapper
     * with a null message whose cause carries "disk full" gives "disk full". If no throwable in
     * the chain has a message, it returns toString of the outermost one.
     */
    static String message(Throwable throwable) {
        if (throwable == null) return "";

        Throwable cause = throwable;
        while (true) {
            if (!Strings.isNullOrEmpty(cause.getMessage())) {
                return cause.getMessage();
            }

            cause = cause.getCause();
            if (cause == null) return throwable.toString();
        }
    }

    private static String template(String template, Map<String, Object> map) {
        return JexlCache.INS.template(template, map);
    }

    static Map<String, Object> createContextMap(Map<String, Object> context, Object params, Object result) {
        Map<String, Object> mapContext = Maps.newHashMap();
        mapContext.put(CONTEXT, context);
        mapContext.put(PARAMS, params);
        mapContext.put(RESULT, result);
        return mapContext;
    }

    /**
     * A method whose first parameter is HttpServletRequest receives the raw request, so doAudit
     * does not serialize its params as request data.
     */
    static boolean isRaw(IMethodCache.ClassMethod classMethod) {
        if (classMethod == null) {
            return false;
        }
        Type[] types = classMethod.getParameterTypes();

        if (types == null) {
            return false;
        }

        if (types.length < 1) {
            return false;
        }

        if (types[0].equals(HttpServletRequest.class)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The audit saver is started and the REST id set is loaded before any request is served;
     * loading the set reads the database at startup.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        initAuditSaver();
        initRestIdCache();
    }

    @Override
    protected void before(HttpServletRequest request) {
        super.before(request);

        String ip = ServletUtil.getIp(request);

        AuditUtil.AuditLog auditLog = new AuditUtil.AuditLog();
        AuditUtil.init(auditLog);

        auditLog.setAddress(ip);
        // doAudit measures useTime from this start time, so before must run ahead of invoke for
        // the timing to be meaningful.
        auditLog.setStartTime(new Date());

        String userAgentHeader = request.getHeader("User-Agent");
        auditLog.setUserAgent(userAgentHeader);

        UserAgent userAgent = UserAgent.parseUserAgentString(userAgentHeader);
        AuditUtil.setUserAgent(userAgent);

        String requestId = getRequestId();
        auditLog.setRequestId(requestId);

        // checkCSRFToken reads the token back from the MDC rather than from the request, so these
        // values must be in place before the call is invoked.
        MDC.put("req.requestID", requestId);
        MDC.put("req.requestIP", ip);
        //添加csrf_token到mdc
        MDC.put("req.header.csrf_token", request.getHeader("X-CSRFToken"));
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("RPC received, addr: {}, uri: {}, query: {}",
                    ip, request.getRequestURI(), request.getQueryString());
        }
    }

    @Override
    protected void after(HttpServletRequest request) {
        super.after(request);
        // Clears every MDC key, including the user, role and account keys added in _invoke.
        MDC.clear();
        AuditUtil.clean();
    }

    /**
     * Audits both success and failure and rethrows the original throwable unchanged. Because
     * doAudit catches its own errors, auditing cannot change the outcome of the call.
     */
    @Override
    public Object invoke(Object params, IMethodCache.ClassMethod classMethod) throws Throwable {
        AuditConf auditConf = classMethod.getAuditConf();

        try {
            Object result = _invoke(params, classMethod);
            doAudit(auditConf, params, classMethod, result, null);
            return result;
        } catch (Throwable t) {
            doAudit(auditConf, params, classMethod, null, t);
            throw t;
        }
    }

    /**
     * Skips null and empty ids and ids ending in "/list" or "/page". For example, "user/list" is
     * left out, while "user/delete" is kept and therefore permission-checked.
     */
    private void initRestIdCache() {
        OperatorRestRelMapper mapper = App.db.getMapper(OperatorRestRelMapper.class);
        List<OperatorRestRel> operatorRestRelList = mapper.selectAll();
        Predicate<String> predicate = restId -> {
            if (Strings.isNullOrEmpty(restId)) {
                return false;
            }
            if (restId.endsWith("/list")) {
                return false;
            }
            if (restId.endsWith("/page")) {
                return false;
            }
            return true;
        };
        restIdsCache = operatorRestRelList.stream().map(OperatorRestRel::getRestId).filter(predicate).collect(Collectors.toSet());
    }

    /**
     * Blocks until the saver is running; no reference to it is kept here.
     */
    void initAuditSaver() {
        AuditLogSaver auditLogSaver = new AuditLogSaver();
        auditLogSaver.startAsync().awaitRunning();
    }

    void doAudit(AuditConf auditConf, Object params, IMethodCache.ClassMethod classMethod, Object result, Throwable throwable) {
        // Only methods that carry an AuditConf are audited.
        if (auditConf == null) {
            return;
        }

        try {
            AuditUtil.AuditLog auditLog = AuditUtil.getLog();

            // 操作人
            setUser(auditLog);

            // 时间
            Date startTime = auditLog.getStartTime();
            if (startTime != null) {
                // Elapsed milliseconds since before, cast to int.
                int useTime = (int) (System.currentTimeMillis() - startTime.getTime());
                auditLog.setUseTime(useTime);
            } else {
                auditLog.setUseTime(0);
            }

            // 结果
            auditLog.setError(throwable != null);

            // 类型
            AuditType type = auditConf.getType();
            if (type != null) {
                auditLog.setType(type.getLabel());
            }

            // 方法 & rest id
            auditLog.setMethod(classMethod.getEndPoint());

            if (!isRaw(classMethod)) {
                // Raw methods leave the request data unset.
                auditLog.setRequestData(safeJson(params, classMethod));
            }

            auditLog.setResponseData(safeJson(result, classMethod));

            Map<String, Object> context = AuditUtil.getContext();
            setMessages(context, auditConf, params, result, throwable, auditLog);

            // Converted to the database audit type so that AuditLogSaver.process, subscribed to
            // that type, picks it up.
            GlobalEventBus.INSTANCE.post(PojoUtils.convert(auditLog, AuditLog.class));
        } catch (Throwable t) {
            LOGGER.warn("doAudit fail", t);
        }
    }

    /**
     * On failure it returns a fixed placeholder text, so one value that cannot be serialized does
     * not abort the whole audit record.
     */
    private String safeJson(Object object, IMethodCache.ClassMethod classMethod) {
        try {
            return JSON.toJSONString(object);
        } catch (Throwable t) {
            LOGGER.warn("toJson fail: {}", classMethod, t);
            return "!!!不可序列化的数据";
        }
    }

    /**
     * Any failure while looking up the user is ignored and leaves the operator unset.
     */
    private void setUser(AuditUtil.AuditLog auditLog) {
        try {
            Ci user = Sessions.getCurrentUser();
            if (user != null) {
                auditLog.setOperator(user.getDisplayName());
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Messages that are already set on the record take priority; only empty ones are filled here.
     * On failure, the response message becomes the first non-empty message in the throwable's
     * cause chain.
     */
    private void setMessages(Map<String, Object> context, AuditConf auditConf,
                             Object params, Object result, Throwable throwable, AuditUtil.AuditLog auditLog) {
        Map<String, Object> mapContext = createContextMap(context, params, result);

        if (Strings.isNullOrEmpty(auditLog.getRequestMessage())) {
            setRequestMessage(auditConf, mapContext, auditLog);
        }

        if (Strings.isNullOrEmpty(auditLog.getResponseMessage())) {
            if (throwable == null) {
                setResponseMessage(auditConf, mapContext, auditLog);
            } else {
                auditLog.setResponseMessage(message(throwable));
            }
        }
    }

    /**
     * A response text without "${" is stored literally; otherwise it is rendered as a template
     * against the context map. If rendering throws, the error is logged and the message stays
     * unset.
     */
    void setResponseMessage(AuditConf auditConf, Map<String, Object> context, AuditUtil.AuditLog auditLog) {
        String response = auditConf.getResponse();
        if (!Strings.isNullOrEmpty(response)) {
            if (!response.contains("${")) {
                auditLog.setResponseMessage(response);
            } else {
                try {
                    String message = template(response, context);
                    auditLog.setResponseMessage(message);
                } catch (Throwable t) {
                    // 模板问题
                    LOGGER.warn("执行出错 {}", response, t);
                }
            }
        }
    }

    /**
     * Empty parts are skipped together with their separator, so missing parts add no stray spaces.
     */
    private void addMessage(StringBuilder builder, String message, String tail) {
        if (!Strings.isNullOrEmpty(message)) {
            builder.append(message);
            builder.append(tail);
        }
    }

    void setRequestMessage(AuditConf auditConf, Map<String, Object> mapContext, AuditUtil.AuditLog auditLog) {
        String request = auditConf.getRequest();
        if (!Strings.isNullOrEmpty(request)) {
            if (!request.contains("${")) {
                auditLog.setRequestMessage(request);
            } else {
                try {
                    String message = template(request, mapContext);
                    auditLog.setRequestMessage(message);
                } catch (Throwable t) {
                    // 模板问题
                    LOGGER.warn("执行出错 {}", request, t);
                }
            }
        }

        // 拼接模块、名称与请求消息
        StringBuilder messageBuilder = new StringBuilder();
        // The request message is always rebuilt as module, name and message. For example, module
        // "User", name "Delete" and message "id=5" give "User Delete id=5". With no module the
        // result is "Delete id=5", and with no message it is "User Delete " with a trailing space.
        addMessage(messageBuilder, auditConf.getModule(), " ");
        addMessage(messageBuilder, auditConf.getName(), " ");
        addMessage(messageBuilder, auditLog.getRequestMessage(), "");

        auditLog.setRequestMessage(messageBuilder.toString());
    }


    /**
     * 获取内置角色ID
     */
    private String getBuiltinRoleIds(List<String> roleIds) {
        // Keeps those of the user's role ids that are keys of the builtin role map and joins them
        // with commas. The hard-coded role id is kept whenever the user has it. It is also added
        // as a fallback when the user has roles but none of them is builtin. For example, roles
        // [a, b] with only b in the map give "b". With a missing or empty map, only the hard-coded
        // id can appear.
        Map<String, String> roleMap = BuiltinRoleCache.getBuiltinRole("BUILTIN_ROLE");
        List<String> roleList = new ArrayList<>();
        if (roleIds.contains("6d5068c7-2a86-4276-9e1c-67b5a3d7ea48")) {
            roleList.add("6d5068c7-2a86-4276-9e1c-67b5a3d7ea48");
        }
        if (roleMap != null && roleMap.size() > 0) {
            roleIds.forEach(it -> {
                if (roleMap.containsKey(it)) {
                    roleList.add(it);
                }
            });
            if (roleIds.size() != 0 && roleList.size() == 0) {
                roleList.add("6d5068c7-2a86-4276-9e1c-67b5a3d7ea48");
            }
        }
        return String.join(",", roleList);
    }

    /**
     * 无需登录校验
     */
    private boolean isNoLogin(IMethodCache.ClassMethod classMethod) {
        // Methods without an AuditConf always require login.
        AuditConf auditConf = classMethod.getAuditConf();
        if (auditConf == null) {
            return false;
        }

        return auditConf.getNoLogin() == BoolType.TRUE;
    }

    /**
     * 需要校验CSRFToken
     */
    private void checkCSRFToken(AuditConf auditConf) throws SetHttpStatusException {
        // Checked only when the method's conf explicitly sets the flag. The token comes from the
        // MDC value put in before, and an invalid token ends the request with 403.
        if (null != auditConf && Boolean.TRUE.equals(auditConf.getCheckCSRFToken())) {
            String csrfToken = MDC.get("req.header.csrf_token");
            if (!Sessions.validateCSRFToken(csrfToken)) {
                throw new SetHttpStatusException(HttpServletResponse.SC_FORBIDDEN);
            }
        }
    }

    private Object _invoke(Object params, IMethodCache.ClassMethod classMethod) throws Throwable {
        // No-login methods skip every check below, including the CSRF check.
        if (isNoLogin(classMethod)) {
            return super.invoke(params, classMethod);
        }

        String endPoint = classMethod.getEndPoint();

        // shiro
        Subject subject = SecurityUtils.getSubject();
        // A remembered subject counts as logged in, as well as one that authenticated in this
        // session.
        boolean isAuthenticated = subject.isAuthenticated() || subject.isRemembered();

        // 截->拒
        if (!isAuthenticated) {
            throw new AppException(HttpServletResponse.SC_UNAUTHORIZED, "Login error");
        }
        checkCSRFToken(classMethod.getAuditConf());
        // 筛选出内置角色id放入MDC
        MDC.put("req.userId", Sessions.getCurrentUserId());
        MDC.put("req.roleIds", getBuiltinRoleIds(Sessions.getCurrentRoleIds()));

        // Develop mode stops here, after the login and CSRF checks but before the permission
        // check.
        if (isDevelop) {
            return super.invoke(params, classMethod);
        }
        // An endpoint that is not in the REST id set is allowed for any logged-in user.
        if (!restIdsCache.contains(endPoint)) {
            return super.invoke(params, classMethod);
        }
        // 记录账号
        Object principal = subject.getPrincipal();
        MDC.put("req.account", null != principal ? principal.toString() : "");

        ServicesFactory.getRemoteServices(IUserService.class);

        // The endpoint string itself is used as the Shiro permission to test.
        if (!subject.isPermitted(endPoint)) {
            throw new AppException(HttpServletResponse.SC_FORBIDDEN, "Permission error");
        }

        return super.invoke(params, classMethod);
    }
}
