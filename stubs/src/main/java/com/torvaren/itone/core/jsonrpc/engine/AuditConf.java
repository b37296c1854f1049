/*
 * Stand-in for the platform's audit settings of one RPC method, merged from the @Audit of the
 * controller class and of the method, and the method's @Secure.
 */
package com.torvaren.itone.core.jsonrpc.engine;

import com.google.common.base.Strings;
import com.torvaren.itone.annotations.Audit;
import com.torvaren.itone.annotations.AuditType;
import com.torvaren.itone.annotations.BoolType;
import com.torvaren.itone.annotations.Secure;

import java.lang.reflect.Method;

public final class AuditConf {
    private final String module;
    private final String name;
    private final AuditType type;
    private final BoolType noLogin;
    private final String request;
    private final String response;
    private final Boolean checkCSRFToken;

    private AuditConf(Audit onClass, Audit onMethod, Secure secure) {
        module = pick(onMethod == null ? null : onMethod.module(), onClass == null ? null : onClass.module());
        name = pick(onMethod == null ? null : onMethod.name(), onClass == null ? null : onClass.name());
        request = pick(onMethod == null ? null : onMethod.request(), onClass == null ? null : onClass.request());
        response = pick(onMethod == null ? null : onMethod.response(), onClass == null ? null : onClass.response());
        // a class-level @Audit never names a type, so the type comes from the method alone
        type = onMethod == null ? null : onMethod.type();
        BoolType methodNoLogin = onMethod == null ? BoolType.DEFAULT : onMethod.noLogin();
        noLogin = methodNoLogin != BoolType.DEFAULT || onClass == null ? methodNoLogin : onClass.noLogin();
        checkCSRFToken = secure != null && secure.checkCSRFToken();
    }

    /**
     * The audit settings of a method exposed by the given controller class, or null when neither
     * the class nor the method is annotated.
     */
    public static AuditConf of(Class<?> controllerClass, Method method) {
        Audit onClass = controllerClass.getAnnotation(Audit.class);
        Audit onMethod = method.getAnnotation(Audit.class);
        Secure secure = method.getAnnotation(Secure.class);
        if (onClass == null && onMethod == null && secure == null) {
            return null;
        }
        return new AuditConf(onClass, onMethod, secure);
    }

    private static String pick(String methodValue, String classValue) {
        return Strings.isNullOrEmpty(methodValue) ? Strings.emptyToNull(classValue) : methodValue;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public AuditType getType() {
        return type;
    }

    public BoolType getNoLogin() {
        return noLogin;
    }

    public String getRequest() {
        return request;
    }

    public String getResponse() {
        return response;
    }

    public Boolean getCheckCSRFToken() {
        return checkCSRFToken;
    }
}
