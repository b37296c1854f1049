/*
 * Stand-in for the platform's JSON-RPC servlet. The init-param "controllers" lists the controller
 * classes (fully qualified names separated by whitespace). A call is
 * POST (or GET) <servlet path>/<key>/<method> with a JSON array of the positional arguments as body;
 * the reply is {"result": ...} or {"error": {"code": ..., "message": ..., "data": ...}}.
 * A method whose first parameter is HttpServletRequest is raw: it gets (request, response) and the
 * body untouched; when it took the response's writer or stream, nothing more is written.
 */
package com.torvaren.itone.core.jsonrpc.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.torvaren.itone.core.exception.BusinessException;
import com.torvaren.itone.core.jsonrpc.engine.AppException;
import com.torvaren.itone.core.jsonrpc.engine.IMethodCache;
import com.torvaren.itone.core.jsonrpc.engine.SetHttpStatusException;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyRpcServlet extends HttpServlet {
    private static final String CONTROLLERS = "controllers";

    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyRpcServlet.class);

    private IMethodCache methodCache;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String names = config.getInitParameter(CONTROLLERS);
        if (Strings.isNullOrEmpty(names)) {
            throw new ServletException("init-param '" + CONTROLLERS + "' lists no controller");
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(names)) {
            try {
                classes.add(Class.forName(name, true, getClass().getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new ServletException("controller class not found: " + name, e);
            }
        }
        methodCache = IMethodCache.of(classes);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp);
    }

    /** Runs before each call, on the calling thread. */
    protected void before(HttpServletRequest request) {
    }

    /** Runs after each call, even a failed one. */
    protected void after(HttpServletRequest request) {
    }

    /**
     * Calls the method: params is an Object[] of the arguments themselves (raw methods) or the
     * list of JSON arguments, each converted to its parameter's generic type.
     */
    public Object invoke(Object params, IMethodCache.ClassMethod classMethod) throws Throwable {
        Object[] args;
        if (params instanceof Object[]) {
            args = (Object[]) params;
        } else {
            List<?> values = (List<?>) params;
            Type[] types = classMethod.getParameterTypes();
            Preconditions.checkArgument(values.size() == types.length, "%s takes %s arguments, got %s",
                    classMethod.getEndPoint(), types.length, values.size());
            args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = JSON.parseObject(JSON.toJSONString(values.get(i)), types[i]);
            }
        }
        try {
            return classMethod.getMethod().invoke(classMethod.getInstance(), args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String endPoint = CharMatcher.is('/').trimFrom(Strings.nullToEmpty(req.getPathInfo()));
        List<IMethodCache.ClassMethod> methods = methodCache.getMethods(endPoint);
        if (methods.isEmpty()) {
            writeError(resp, 404, "no such method: " + endPoint, null);
            return;
        }

        IMethodCache.ClassMethod classMethod = null;
        Object params;
        TrackedResponse tracked = null;
        if (methods.get(0).isRaw()) {
            classMethod = methods.get(0);
            tracked = new TrackedResponse(resp);
            params = new Object[]{req, tracked};
        } else {
            JSONArray args;
            try {
                args = readArgs(req);
            } catch (RuntimeException e) {
                writeError(resp, 400, "the body is not a JSON array: " + e.getMessage(), null);
                return;
            }
            for (IMethodCache.ClassMethod method : methods) {
                if (method.getParameterTypes().length == args.size()) {
                    classMethod = method;
                }
            }
            if (classMethod == null) {
                writeError(resp, 400, endPoint + " takes no " + args.size() + " arguments", null);
                return;
            }
            params = args;
        }

        before(req);
        try {
            Object result = invoke(params, classMethod);
            if (tracked == null || !tracked.wroteItself()) {
                write(resp, HttpServletResponse.SC_OK,
                        "{\"result\":" + JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect) + "}");
            }
        } catch (Throwable t) {
            if (tracked != null && tracked.wroteItself()) {
                LOGGER.warn("{} failed after writing its response", classMethod, t);
            } else {
                writeThrowable(resp, classMethod, t);
            }
        } finally {
            after(req);
        }
    }

    private static JSONArray readArgs(HttpServletRequest req) throws IOException {
        if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8");
        }
        String body = CharStreams.toString(req.getReader());
        if (body.trim().isEmpty()) {
            return new JSONArray();
        }
        JSONArray args = JSON.parseArray(body);
        Preconditions.checkArgument(args != null, "the body is null");
        return args;
    }

    private static void writeThrowable(HttpServletResponse resp, IMethodCache.ClassMethod classMethod, Throwable t)
            throws IOException {
        if (t instanceof SetHttpStatusException) {
            resp.setStatus(((SetHttpStatusException) t).getStatus());
            return;
        }
        Integer code = null;
        Object data = null;
        if (t instanceof AppException) {
            code = ((AppException) t).getCode();
            data = ((AppException) t).getData();
            LOGGER.info("{} refused: {} {}", classMethod, code, t.getMessage());
        } else if (t instanceof BusinessException) {
            code = ((BusinessException) t).getCode();
            LOGGER.info("{} refused: {} {}", classMethod, code, t.getMessage());
        } else {
            LOGGER.warn("{} failed", classMethod, t);
        }
        String message = Strings.isNullOrEmpty(t.getMessage()) ? t.toString() : t.getMessage();
        int status = code != null && code >= 400 && code <= 599 ? code : 500;
        writeError(resp, status, code, message, data);
    }

    private static void writeError(HttpServletResponse resp, int status, String message, Object data)
            throws IOException {
        writeError(resp, status, status, message, data);
    }

    private static void writeError(HttpServletResponse resp, int status, Integer code, String message, Object data)
            throws IOException {
        write(resp, status, "{\"error\":{\"code\":" + JSON.toJSONString(code)
                + ",\"message\":" + JSON.toJSONString(message)
                + (data == null ? "" : ",\"data\":" + JSON.toJSONString(data)) + "}}");
    }

    private static void write(HttpServletResponse resp, int status, String json) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        PrintWriter writer = resp.getWriter();
        writer.write(json);
        writer.flush();
    }

    /** Notes whether a raw method took the response's output or committed it. */
    private static final class TrackedResponse extends HttpServletResponseWrapper {
        private boolean outputTaken;

        TrackedResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            outputTaken = true;
            return super.getOutputStream();
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            outputTaken = true;
            return super.getWriter();
        }

        boolean wroteItself() {
            return outputTaken || isCommitted();
        }
    }
}
