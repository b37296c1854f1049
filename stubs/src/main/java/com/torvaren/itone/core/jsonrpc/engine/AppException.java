/*
 * Stand-in for the platform's RPC application error: the engine answers it with its code, message
 * and data (code null when it was built without one).
 */
package com.torvaren.itone.core.jsonrpc.engine;

public class AppException extends RuntimeException {
    private final Integer code;
    private final Object data;

    public AppException(String message) {
        this(null, message, null, null);
    }

    public AppException(String message, Throwable cause) {
        this(null, message, null, cause);
    }

    public AppException(int code, String message) {
        this(code, message, null, null);
    }

    public AppException(int code, String message, Object data, Throwable cause) {
        this(Integer.valueOf(code), message, data, cause);
    }

    private AppException(Integer code, String message, Object data, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.data = data;
    }

    public Integer getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
