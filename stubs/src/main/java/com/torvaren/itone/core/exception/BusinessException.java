/*
 * Stand-in for the platform's business error: a code the front end understands and a message.
 */
package com.torvaren.itone.core.exception;

public class BusinessException extends RuntimeException {
    private final Integer code;

    public BusinessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
        this.code = null;
    }

    /** The code, or null when the exception was built without one. */
    public Integer getCode() {
        return code;
    }
}
