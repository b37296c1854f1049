/*
 * Stand-in for the platform's login error codes (10011, first login, is used literally by callers).
 */
package com.torvaren.itone.pas.base.rest;

public final class ErrorCode {
    public static final int UNKNOWN = 10000;
    public static final int UNKNOWN_ACCOUNT = 10001;
    public static final int PASSWORD_RETRY_COUNT = 10002;
    public static final int CAPTCHACODE_ERROR = 10003;
    public static final int ACCOUNT_LOCK = 10004;
    public static final int NO_ROLE = 10005;
    public static final int ACL = 10006;
    public static final int ACCOUNT_DISABLE = 10007;
    public static final int LICENSE_ERROR = 10008;

    private ErrorCode() {
    }
}
