/*
 * Stand-in for the platform's RPC method registry: endpoint "<key>/<method>" to the public
 * instance methods of the controllers, key = controller simple class name without "Controller",
 * first letter lower-case. Overloads share an endpoint and differ by argument count.
 */
package com.torvaren.itone.core.jsonrpc.engine;

import com.google.common.base.Preconditions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IMethodCache {

    /** The methods of an endpoint (one per argument count); empty when the endpoint is unknown. */
    List<ClassMethod> getMethods(String endPoint);

    /** Registry over one instance of each controller class, made with its no-arg constructor. */
    static IMethodCache of(List<Class<?>> controllerClasses) {
        Map<String, List<ClassMethod>> methods = new HashMap<>();
        for (Class<?> controllerClass : controllerClasses) {
            Object instance;
            try {
                instance = controllerClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("controller can't be created: " + controllerClass.getName(), e);
            }
            String simpleName = controllerClass.getSimpleName();
            String key = simpleName.endsWith("Controller")
                    ? simpleName.substring(0, simpleName.length() - "Controller".length()) : simpleName;
            key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
            for (Method method : controllerClass.getMethods()) {
                if (method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())
                        || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                String endPoint = key + "/" + method.getName();
                List<ClassMethod> overloads = methods.computeIfAbsent(endPoint, k -> new ArrayList<>());
                for (ClassMethod other : overloads) {
                    Preconditions.checkState(other.method.getParameterCount() != method.getParameterCount(),
                            "two methods of %s take %s arguments", endPoint, method.getParameterCount());
                }
                overloads.add(new ClassMethod(instance, method, endPoint,
                        AuditConf.of(controllerClass, method)));
            }
        }
        return endPoint -> methods.getOrDefault(endPoint, Collections.emptyList());
    }

    final class ClassMethod {
        private final Object instance;
        private final Method method;
        private final String endPoint;
        private final AuditConf auditConf;

        public ClassMethod(Object instance, Method method, String endPoint, AuditConf auditConf) {
            this.instance = instance;
            this.method = method;
            this.endPoint = endPoint;
            this.auditConf = auditConf;
        }

        public Object getInstance() {
            return instance;
        }

        public Method getMethod() {
            return method;
        }

        /** Generic parameter types; plain classes are the Class objects themselves. */
        public Type[] getParameterTypes() {
            return method.getGenericParameterTypes();
        }

        public AuditConf getAuditConf() {
            return auditConf;
        }

        public String getEndPoint() {
            return endPoint;
        }

        /** A raw method takes (HttpServletRequest, HttpServletResponse) and reads the request itself. */
        public boolean isRaw() {
            return method.getParameterCount() > 0 && method.getParameterTypes()[0] == HttpServletRequest.class;
        }

        @Override
        public String toString() {
            return endPoint + " -> " + method.getDeclaringClass().getName() + "#" + method.getName()
                    + "/" + method.getParameterCount();
        }
    }
}
