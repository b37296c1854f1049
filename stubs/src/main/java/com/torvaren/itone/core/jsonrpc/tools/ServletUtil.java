/*
 * Stand-in for the platform's servlet helpers: the client address of a request.
 */
package com.torvaren.itone.core.jsonrpc.tools;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

public final class ServletUtil {
    private ServletUtil() {
    }

    /** The first address of X-Forwarded-For when a proxy set it, else the peer address. */
    public static String getIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (!Strings.isNullOrEmpty(forwarded)) {
            String first = forwarded.split(",")[0].trim();
            if (!first.isEmpty()) {
                return first;
            }
        }
        return request.getRemoteAddr();
    }
}
